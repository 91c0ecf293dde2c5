/*
 * Holds fixed integer tables and named positions into them. Each int[] field lists its identifiers
 * in ascending numeric order, and each attrs<Name>Index<N> constant equals N and marks one slot of
 * the array attrs<Name>. For example, the Toolbar constants index attrsToolbar. A lookup combines
 * the two: attrsSeek[attrsSeekIndex1] yields 2130968891. The class has no methods and no instance
 * state, and every value is fixed when the class initializes.
 */
package res;

/** Styleable attribute arrays and the indices of single attributes within them. **/
public final class TargetState {
  /**
   * Positions belong to one array: attrsLayout[17] is 16843553, and attrsToolbar, whose entries
   * match attrsLayout element for element, gives the same value at 17. Because this is a
   * compile-time int constant, Java copies the literal 17 into each class that reads it, so a
   * changed value reaches callers only after they are recompiled.
   */
  public static final int attrsLayoutIndex17 = 17;

  /**
   * Traced through the rows of attrsLayout (seven, seven, then six per row), index 71 lands on
   * 2130968802. Inserting any value before that slot would shift it, so this constant and every
   * higher Layout index would have to move by the same amount.
   */
  public static final int attrsLayoutIndex71 = 71;

  /**
   * attrsRatingBar[35] is 2130968790. The same value sits at index 59 of attrsLayout and index 28
   * of attrsTextAppearance, so each array needs its own constants and a RatingBar index cannot be
   * used on another array.
   */
  public static final int attrsRatingBarIndex35 = 35;

  /**
   * attrsTextAppearance has 66 entries, six per row, so index 51 is the fourth entry of the ninth
   * row, 2130968814.
   */
  public static final int attrsTextAppearanceIndex51 = 51;

  /**
   * attrsChipGroup has 14 entries and index 8 reads 2130968912. The ChipGroup constants cover 0
   * and 4 through 13, so positions 1 to 3 have no named constant here.
   */
  public static final int attrsChipGroupIndex8 = 8;

  public static final int attrsLayoutIndex18 = 18;

  public static final int attrsLayoutIndex72 = 72;

  public static final int attrsRatingBarIndex36 = 36;

  public static final int attrsTextAppearanceIndex52 = 52;

  public static final int attrsChipGroupIndex9 = 9;

  public static final int attrsLayoutIndex19 = 19;

  public static final int attrsLayoutIndex73 = 73;

  public static final int attrsRatingBarIndex37 = 37;

  public static final int attrsTextAppearanceIndex53 = 53;

  public static final int attrsChipGroupIndex10 = 10;

  public static final int attrsLayoutIndex20 = 20;

  public static final int attrsLayoutIndex74 = 74;

  public static final int attrsRatingBarIndex38 = 38;

  public static final int attrsTextAppearanceIndex54 = 54;

  public static final int attrsChipGroupIndex11 = 11;

  public static final int attrsLayoutIndex21 = 21;

  public static final int attrsLayoutIndex75 = 75;

  public static final int attrsRatingBarIndex39 = 39;

  public static final int attrsTextAppearanceIndex55 = 55;

  public static final int attrsChipGroupIndex12 = 12;

  public static final int attrsLayoutIndex22 = 22;

  public static final int attrsLayoutIndex76 = 76;

  public static final int attrsRatingBarIndex40 = 40;

  public static final int attrsTextAppearanceIndex56 = 56;

  public static final int attrsChipGroupIndex13 = 13;

  public static final int attrsLayoutIndex23 = 23;

  public static final int attrsLayoutIndex77 = 77;

  public static final int attrsRatingBarIndex41 = 41;

  public static final int attrsTextAppearanceIndex57 = 57;

  public static final int attrsLayoutIndex24 = 24;

  public static final int attrsLayoutIndex78 = 78;

  public static final int attrsRatingBarIndex42 = 42;

  public static final int attrsTextAppearanceIndex58 = 58;

  public static final int attrsLayoutIndex25 = 25;

  public static final int attrsLayoutIndex79 = 79;

  public static final int attrsRatingBarIndex43 = 43;

  public static final int attrsTextAppearanceIndex59 = 59;

  /**
   * attrsBottomNav has five entries, and the BottomNav constants cover all of them, 0 through 4.
   * Index 0 holds 2130968678, which is also attrsList[1].
   */
  public static final int attrsBottomNavIndex0 = 0;

  public static final int attrsLayoutIndex26 = 26;

  public static final int attrsLayoutIndex80 = 80;

  public static final int attrsRatingBarIndex44 = 44;

  /**
   * Index 0 of attrsTextAppearance is 2130968636, the smallest value in that array because its
   * entries ascend.
   */
  public static final int attrsTextAppearanceIndex0 = 0;

  public static final int attrsTextAppearanceIndex60 = 60;

  public static final int attrsBottomNavIndex1 = 1;

  public static final int attrsLayoutIndex27 = 27;

  public static final int attrsLayoutIndex81 = 81;

  public static final int attrsRatingBarIndex45 = 45;

  public static final int attrsTextAppearanceIndex1 = 1;

  /**
   * 65 is the last valid position of the 66-entry attrsTextAppearance and reads 2130968868. A
   * TextAppearance index of 66 or more would throw ArrayIndexOutOfBoundsException on lookup.
   */
  public static final int attrsTextAppearanceIndex65 = 65;

  public static final int attrsBottomNavIndex2 = 2;

  public static final int attrsLayoutIndex28 = 28;

  public static final int attrsLayoutIndex82 = 82;

  public static final int attrsRatingBarIndex46 = 46;

  public static final int attrsTextAppearanceIndex2 = 2;

  public static final int attrsBottomNavIndex3 = 3;

  public static final int attrsLayoutIndex29 = 29;

  public static final int attrsLayoutIndex83 = 83;

  public static final int attrsRatingBarIndex47 = 47;

  public static final int attrsTextAppearanceIndex3 = 3;

  public static final int attrsBottomNavIndex4 = 4;

  public static final int attrsLayoutIndex30 = 30;

  public static final int attrsLayoutIndex84 = 84;

  public static final int attrsRatingBarIndex48 = 48;

  public static final int attrsTextAppearanceIndex6 = 6;

  public static final int attrsLayoutIndex31 = 31;

  public static final int attrsLayoutIndex86 = 86;

  public static final int attrsRatingBarIndex49 = 49;

  public static final int attrsTextAppearanceIndex7 = 7;

  public static final int attrsLayoutIndex32 = 32;

  public static final int attrsLayoutIndex87 = 87;

  public static final int attrsRatingBarIndex50 = 50;

  public static final int attrsTextAppearanceIndex8 = 8;

  public static final int attrsLayoutIndex33 = 33;

  /**
   * 88 is the last valid position in the 89-entry attrsLayout and attrsToolbar, and it holds
   * 2130968993.
   */
  public static final int attrsLayoutIndex88 = 88;

  public static final int attrsRatingBarIndex51 = 51;

  public static final int attrsTextAppearanceIndex9 = 9;

  public static final int attrsLayoutIndex34 = 34;

  public static final int attrsRatingBarIndex52 = 52;

  public static final int attrsTextAppearanceIndex10 = 10;

  public static final int attrsLayoutIndex37 = 37;

  /**
   * attrsRatingBar opens with five smaller values that attrsLayout holds at positions 0, 9, 10, 11
   * and 12. So RatingBar index 0 and Layout index 0 both read 16842948, but RatingBar 1 to 4 read
   * different values from Layout 1 to 4.
   */
  public static final int attrsRatingBarIndex0 = 0;

  public static final int attrsRatingBarIndex53 = 53;

  public static final int attrsTextAppearanceIndex11 = 11;

  public static final int attrsLayoutIndex38 = 38;

  public static final int attrsRatingBarIndex1 = 1;

  public static final int attrsRatingBarIndex54 = 54;

  public static final int attrsTextAppearanceIndex12 = 12;

  /**
   * attrsBanner has five entries, 0 to 4, and every one of its values also appears in attrsLayout.
   * For example, 2130968618 at Banner 0 is Layout index 29.
   */
  public static final int attrsBannerIndex0 = 0;

  public static final int attrsLayoutIndex39 = 39;

  public static final int attrsRatingBarIndex2 = 2;

  public static final int attrsRatingBarIndex55 = 55;

  public static final int attrsTextAppearanceIndex13 = 13;

  public static final int attrsBannerIndex1 = 1;

  public static final int attrsLayoutIndex40 = 40;

  public static final int attrsRatingBarIndex3 = 3;

  public static final int attrsRatingBarIndex56 = 56;

  public static final int attrsTextAppearanceIndex14 = 14;

  public static final int attrsBannerIndex2 = 2;

  public static final int attrsLayoutIndex41 = 41;

  public static final int attrsRatingBarIndex4 = 4;

  public static final int attrsRatingBarIndex57 = 57;

  public static final int attrsTextAppearanceIndex15 = 15;

  public static final int attrsBannerIndex3 = 3;

  public static final int attrsLayoutIndex42 = 42;

  public static final int attrsRatingBarIndex5 = 5;

  public static final int attrsRatingBarIndex58 = 58;

  public static final int attrsTextAppearanceIndex16 = 16;

  public static final int attrsBannerIndex4 = 4;

  public static final int attrsLayoutIndex43 = 43;

  public static final int attrsRatingBarIndex6 = 6;

  public static final int attrsRatingBarIndex59 = 59;

  public static final int attrsTextAppearanceIndex17 = 17;

  public static final int attrsLayoutIndex44 = 44;

  public static final int attrsRatingBarIndex8 = 8;

  /**
   * 60 is the final slot of the 61-entry attrsRatingBar and holds 2130968825.
   */
  public static final int attrsRatingBarIndex60 = 60;

  public static final int attrsTextAppearanceIndex18 = 18;

  public static final int attrsLayoutIndex45 = 45;

  public static final int attrsRatingBarIndex9 = 9;

  public static final int attrsTextAppearanceIndex19 = 19;

  public static final int attrsLayoutIndex46 = 46;

  public static final int attrsRatingBarIndex10 = 10;

  public static final int attrsTextAppearanceIndex23 = 23;

  public static final int attrsLayoutIndex47 = 47;

  public static final int attrsRatingBarIndex11 = 11;

  /**
   * The Toolbar constants run 15 to 24 plus 27 and 28, all within the 29 smaller values at the
   * front of attrsToolbar. Index 15 reads 16843551, index 24 reads 16843560 and index 28 reads
   * 16843840.
   */
  public static final int attrsToolbarIndex15 = 15;

  public static final int attrsTextAppearanceIndex24 = 24;

  public static final int attrsLayoutIndex48 = 48;

  public static final int attrsRatingBarIndex12 = 12;

  public static final int attrsToolbarIndex16 = 16;

  public static final int attrsTextAppearanceIndex25 = 25;

  public static final int attrsLayoutIndex49 = 49;

  public static final int attrsRatingBarIndex13 = 13;

  public static final int attrsToolbarIndex17 = 17;

  public static final int attrsTextAppearanceIndex26 = 26;

  public static final int attrsLayoutIndex50 = 50;

  public static final int attrsRatingBarIndex14 = 14;

  public static final int attrsToolbarIndex18 = 18;

  public static final int attrsTextAppearanceIndex27 = 27;

  public static final int attrsLayoutIndex51 = 51;

  public static final int attrsRatingBarIndex15 = 15;

  public static final int attrsToolbarIndex19 = 19;

  public static final int attrsTextAppearanceIndex28 = 28;

  /**
   * attrsSeek has three entries, 0 to 2. Index 0 selects 2130968615, the same value found at
   * attrsChip[2].
   */
  public static final int attrsSeekIndex0 = 0;

  public static final int attrsLayoutIndex52 = 52;

  public static final int attrsRatingBarIndex16 = 16;

  public static final int attrsToolbarIndex20 = 20;

  public static final int attrsTextAppearanceIndex29 = 29;

  public static final int attrsSeekIndex1 = 1;

  public static final int attrsLayoutIndex53 = 53;

  public static final int attrsRatingBarIndex17 = 17;

  public static final int attrsToolbarIndex21 = 21;

  public static final int attrsTextAppearanceIndex30 = 30;

  public static final int attrsSeekIndex2 = 2;

  public static final int attrsLayoutIndex54 = 54;

  public static final int attrsRatingBarIndex18 = 18;

  public static final int attrsToolbarIndex22 = 22;

  public static final int attrsTextAppearanceIndex31 = 31;

  public static final int attrsLayoutIndex55 = 55;

  public static final int attrsRatingBarIndex19 = 19;

  public static final int attrsToolbarIndex23 = 23;

  public static final int attrsTextAppearanceIndex32 = 32;

  public static final int attrsLayoutIndex56 = 56;

  public static final int attrsRatingBarIndex20 = 20;

  public static final int attrsToolbarIndex24 = 24;

  public static final int attrsTextAppearanceIndex33 = 33;

  public static final int attrsLayoutIndex57 = 57;

  public static final int attrsRatingBarIndex21 = 21;

  public static final int attrsToolbarIndex27 = 27;

  public static final int attrsTextAppearanceIndex34 = 34;

  public static final int attrsLayoutIndex58 = 58;

  public static final int attrsRatingBarIndex22 = 22;

  public static final int attrsToolbarIndex28 = 28;

  public static final int attrsTextAppearanceIndex35 = 35;

  public static final int attrsLayoutIndex59 = 59;

  public static final int attrsRatingBarIndex23 = 23;

  public static final int attrsTextAppearanceIndex36 = 36;

  /**
   * attrsList has two entries, so only 0 and 1 are valid; 0 reads 16842960.
   */
  public static final int attrsListIndex0 = 0;

  public static final int attrsLayoutIndex0 = 0;

  public static final int attrsLayoutIndex60 = 60;

  public static final int attrsRatingBarIndex24 = 24;

  public static final int attrsTextAppearanceIndex37 = 37;

  public static final int attrsListIndex1 = 1;

  public static final int attrsLayoutIndex1 = 1;

  public static final int attrsLayoutIndex61 = 61;

  public static final int attrsRatingBarIndex25 = 25;

  public static final int attrsTextAppearanceIndex38 = 38;

  public static final int attrsLayoutIndex2 = 2;

  public static final int attrsLayoutIndex62 = 62;

  public static final int attrsRatingBarIndex26 = 26;

  /**
   * The Search constants 0 through 7 cover every entry of the eight-entry attrsSearch. Index 7
   * reads 2130968700, the largest.
   */
  public static final int attrsSearchIndex0 = 0;

  public static final int attrsTextAppearanceIndex39 = 39;

  public static final int attrsLayoutIndex3 = 3;

  public static final int attrsLayoutIndex63 = 63;

  public static final int attrsRatingBarIndex27 = 27;

  public static final int attrsSearchIndex1 = 1;

  public static final int attrsTextAppearanceIndex40 = 40;

  public static final int attrsLayoutIndex4 = 4;

  public static final int attrsLayoutIndex64 = 64;

  public static final int attrsRatingBarIndex28 = 28;

  public static final int attrsSearchIndex2 = 2;

  public static final int attrsTextAppearanceIndex44 = 44;

  public static final int attrsLayoutIndex5 = 5;

  public static final int attrsLayoutIndex65 = 65;

  public static final int attrsRatingBarIndex29 = 29;

  public static final int attrsSearchIndex3 = 3;

  public static final int attrsTextAppearanceIndex45 = 45;

  public static final int attrsLayoutIndex6 = 6;

  public static final int attrsLayoutIndex66 = 66;

  public static final int attrsRatingBarIndex30 = 30;

  public static final int attrsSearchIndex4 = 4;

  public static final int attrsTextAppearanceIndex46 = 46;

  public static final int attrsChipGroupIndex0 = 0;

  public static final int attrsLayoutIndex7 = 7;

  public static final int attrsLayoutIndex67 = 67;

  public static final int attrsRatingBarIndex31 = 31;

  public static final int attrsSearchIndex5 = 5;

  public static final int attrsTextAppearanceIndex47 = 47;

  public static final int attrsChipGroupIndex4 = 4;

  public static final int attrsLayoutIndex8 = 8;

  public static final int attrsLayoutIndex68 = 68;

  public static final int attrsRatingBarIndex32 = 32;

  public static final int attrsSearchIndex6 = 6;

  public static final int attrsTextAppearanceIndex48 = 48;

  public static final int attrsChipGroupIndex5 = 5;

  public static final int attrsLayoutIndex15 = 15;

  public static final int attrsLayoutIndex69 = 69;

  public static final int attrsRatingBarIndex33 = 33;

  public static final int attrsSearchIndex7 = 7;

  public static final int attrsTextAppearanceIndex49 = 49;

  public static final int attrsChipGroupIndex6 = 6;

  public static final int attrsLayoutIndex16 = 16;

  public static final int attrsLayoutIndex70 = 70;

  public static final int attrsRatingBarIndex34 = 34;

  public static final int attrsTextAppearanceIndex50 = 50;

  public static final int attrsChipGroupIndex7 = 7;

  /**
   * Every array below keeps its entries in ascending numeric order, and the Index constants record
   * positions in that order. Inserting, removing or re-sorting an entry shifts each later position
   * and changes what those constants select without any compile error. attrsBundle has 29 entries
   * and no named index in this class.
   */
  public static final int[] attrsBundle = new int[] {
    2130968630, 2130968631, 2130968632, 2130968681, 2130968682, 2130968683, 
    2130968684, 2130968685, 2130968686, 2130968699, 2130968707, 2130968708, 
    2130968723, 2130968744, 2130968745, 2130968746, 2130968747, 2130968748, 
    2130968753, 2130968757, 2130968838, 2130968861, 2130968888, 2130968892, 
    2130968893, 2130968939, 2130968942, 2130968970, 2130968979 
  };

  /**
   * Single-entry array, so 0 is its only valid position. Its value 16842931 is also the first
   * entry of attrsProgress and attrsAppBar.
   */
  public static final int[] themeAttrs = new int[] {
    16842931 
  };

  /**
   * Single entry 16843071, which also appears at index 11 of attrsLayout and index 3 of
   * attrsRatingBar.
   */
  public static final int[] attrsColor = new int[] {
    16843071 
  };

  public static final int[] attrsButton = new int[] {
    2130968630, 2130968631, 2130968659, 2130968744, 2130968942, 2130968979 
  };

  public static final int[] attrsCard = new int[] {
    2130968725, 2130968754 
  };

  public static final int[] attrsDrawer = new int[] {
    16842994, 2130968646, 2130968647, 2130968829, 2130968830, 2130968858, 
    2130968923, 2130968925 
  };

  public static final int[] attrsImage = new int[] {
    16843033, 2130968932, 2130968968, 2130968969 
  };

  public static final int[] attrsSlider = new int[] {
    16843074, 2130968965, 2130968966, 2130968967 
  };

  public static final int[] attrsSpinner = new int[] {
    16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 
  };

  public static final int[] attrsSwitch = new int[] {
    16842804, 2130968625, 2130968626, 2130968627, 2130968628, 2130968629, 
    2130968732, 2130968949 
  };

  /**
   * 120 entries, the largest table here: two smaller values followed by 118 larger ones.
   */
  public static final int[] attrsText = new int[] {
    16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 
    2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 
    2130968586, 2130968587, 2130968588, 2130968590, 2130968591, 2130968592, 
    2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 
    2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 
    2130968605, 2130968606, 2130968609, 2130968610, 2130968611, 2130968612, 
    2130968613, 2130968624, 2130968638, 2130968640, 2130968641, 2130968642, 
    2130968643, 2130968644, 2130968648, 2130968649, 2130968654, 2130968655, 
    2130968663, 2130968664, 2130968665, 2130968666, 2130968667, 2130968668, 
    2130968669, 2130968670, 2130968671, 2130968672, 2130968688, 2130968705, 
    2130968706, 2130968709, 2130968711, 2130968717, 2130968718, 2130968720, 
    2130968721, 2130968722, 2130968746, 2130968752, 2130968827, 2130968828, 
    2130968831, 2130968832, 2130968833, 2130968834, 2130968835, 2130968836, 
    2130968837, 2130968874, 2130968875, 2130968876, 2130968887, 2130968889, 
    2130968896, 2130968897, 2130968898, 2130968899, 2130968915, 2130968916, 
    2130968917, 2130968918, 2130968929, 2130968930, 2130968946, 2130968950, 
    2130968951, 2130968952, 2130968953, 2130968954, 2130968955, 2130968956, 
    2130968957, 2130968958, 2130968959, 2130968980, 2130968981, 2130968982, 
    2130968983, 2130968999, 2130969007, 2130969008, 2130969009, 2130969010, 
    2130969011, 2130969012, 2130969013, 2130969014, 2130969015, 2130969016 
  };

  public static final int[] attrsBadge = new int[] {
    2130968614 
  };

  public static final int[] attrsChip = new int[] {
    16843173, 16843551, 2130968615 
  };

  public static final int[] attrsDivider = new int[] {
    16843015, 2130968650, 2130968651 
  };

  /**
   * 89 entries, with the 29 smaller values first and the 60 larger ones after them, as the
   * ascending order requires. The attrsLayoutIndex constants cover all positions except 9 to 14,
   * 35, 36 and 85.
   */
  public static final int[] attrsLayout = new int[] {
    16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 
    16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 
    16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 
    16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 
    16843702, 16843770, 16843840, 2130968618, 2130968636, 2130968637, 
    2130968653, 2130968677, 2130968714, 2130968766, 2130968767, 2130968768, 
    2130968769, 2130968770, 2130968771, 2130968772, 2130968773, 2130968774, 
    2130968775, 2130968776, 2130968777, 2130968778, 2130968779, 2130968780, 
    2130968781, 2130968782, 2130968783, 2130968784, 2130968785, 2130968786, 
    2130968787, 2130968788, 2130968789, 2130968790, 2130968791, 2130968792, 
    2130968793, 2130968794, 2130968795, 2130968796, 2130968797, 2130968798, 
    2130968799, 2130968800, 2130968801, 2130968802, 2130968803, 2130968804, 
    2130968805, 2130968806, 2130968808, 2130968809, 2130968810, 2130968811, 
    2130968812, 2130968813, 2130968814, 2130968815, 2130968877, 2130968884, 
    2130968891, 2130968992, 2130968993 
  };

  /**
   * 61 entries: five smaller values, then 56 larger ones. The RatingBar constants cover every
   * position from 0 to 60 except 7.
   */
  public static final int[] attrsRatingBar = new int[] {
    16842948, 16843039, 16843040, 16843071, 16843072, 2130968636, 
    2130968637, 2130968653, 2130968674, 2130968677, 2130968761, 2130968766, 
    2130968767, 2130968768, 2130968769, 2130968770, 2130968771, 2130968772, 
    2130968773, 2130968774, 2130968775, 2130968776, 2130968777, 2130968778, 
    2130968779, 2130968780, 2130968781, 2130968782, 2130968783, 2130968784, 
    2130968785, 2130968786, 2130968787, 2130968788, 2130968789, 2130968790, 
    2130968791, 2130968792, 2130968793, 2130968794, 2130968795, 2130968796, 
    2130968797, 2130968798, 2130968799, 2130968800, 2130968801, 2130968802, 
    2130968803, 2130968804, 2130968805, 2130968806, 2130968808, 2130968809, 
    2130968810, 2130968811, 2130968812, 2130968813, 2130968814, 2130968815, 
    2130968825 
  };

  public static final int[] attrsTabLayout = new int[] {
    2130968679, 2130968724 
  };

  /**
   * Holds the same 89 values in the same order as attrsLayout but is a separate array object, so
   * editing one leaves the other unchanged. The Layout and Toolbar index constants agree only
   * while the two stay identical.
   */
  public static final int[] attrsToolbar = new int[] {
    16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 
    16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 
    16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 
    16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 
    16843702, 16843770, 16843840, 2130968618, 2130968636, 2130968637, 
    2130968653, 2130968677, 2130968714, 2130968766, 2130968767, 2130968768, 
    2130968769, 2130968770, 2130968771, 2130968772, 2130968773, 2130968774, 
    2130968775, 2130968776, 2130968777, 2130968778, 2130968779, 2130968780, 
    2130968781, 2130968782, 2130968783, 2130968784, 2130968785, 2130968786, 
    2130968787, 2130968788, 2130968789, 2130968790, 2130968791, 2130968792, 
    2130968793, 2130968794, 2130968795, 2130968796, 2130968797, 2130968798, 
    2130968799, 2130968800, 2130968801, 2130968802, 2130968803, 2130968804, 
    2130968805, 2130968806, 2130968808, 2130968809, 2130968810, 2130968811, 
    2130968812, 2130968813, 2130968814, 2130968815, 2130968877, 2130968884, 
    2130968891, 2130968992, 2130968993 
  };

  public static final int[] attrsMenu = new int[] {
    2130968759, 2130968936 
  };

  public static final int[] attrsProgress = new int[] {
    16842931, 2130968763, 2130968764, 2130968765, 2130968807, 2130968817, 
    2130968818 
  };

  public static final int[] attrsSearch = new int[] {
    2130968623, 2130968693, 2130968694, 2130968695, 2130968696, 2130968697, 
    2130968698, 2130968700 
  };

  public static final int[] attrsFont = new int[] {
    2130968621, 2130968622, 2130968635, 2130968662, 2130968715, 2130968742, 
    2130968928, 2130968961 
  };

  public static final int[] attrsShape = new int[] {
    2130968733, 2130968734, 2130968735, 2130968736, 2130968737, 2130968738 
  };

  public static final int[] attrsTooltip = new int[] {
    16844082, 16844083, 16844095, 2130968731, 2130968739, 2130968740 
  };

  public static final int[] attrsPopup = new int[] {
    2130968617, 2130968639, 2130968687, 2130968690, 2130968908, 2130968909, 
    2130968910, 2130969002 
  };

  public static final int[] attrsNavigation = new int[] {
    16842972, 16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 
    16843559, 16843560, 16843770, 16843840, 2130968692, 2130968741, 2130968891, 
    2130968948, 2130968992, 2130968993 
  };

  /**
   * 20 entries. attrsStepper equals the first 19 of them. attrsNavigation is the first 16 with
   * 16842972 in front, so a value's position in attrsNavigation is one higher than its position
   * here.
   */
  public static final int[] attrsMaterial = new int[] {
    16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 
    16843559, 16843560, 16843770, 16843840, 2130968692, 2130968741, 
    2130968891, 2130968948, 2130968992, 2130968993, 2130969003, 2130969004, 
    2130969005, 2130969006 
  };

  public static final int[] attrsSwipe = new int[] {
    2130968692, 2130968714, 2130968741, 2130968758, 2130968877, 2130968879, 
    2130968880, 2130968881, 2130968882, 2130968926, 2130968948, 2130968992 
  };

  public static final int[] attrsStepper = new int[] {
    16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 
    16843559, 16843560, 16843770, 16843840, 2130968692, 2130968741, 
    2130968891, 2130968948, 2130968992, 2130968993, 2130969003, 2130969004, 
    2130969005 
  };

  public static final int[] attrsPreference = new int[] {
    2130968741, 2130968863, 2130968865, 2130968866, 2130968948, 2130968997, 
    2130968998 
  };

  /**
   * 66 entries, all from the larger range. Positions with no TextAppearance constant are 4, 5, 20
   * to 22, 41 to 43 and 61 to 64.
   */
  public static final int[] attrsTextAppearance = new int[] {
    2130968636, 2130968637, 2130968653, 2130968677, 2130968766, 2130968767, 
    2130968768, 2130968769, 2130968770, 2130968771, 2130968772, 2130968773, 
    2130968774, 2130968775, 2130968776, 2130968777, 2130968778, 2130968779, 
    2130968780, 2130968781, 2130968782, 2130968783, 2130968784, 2130968785, 
    2130968786, 2130968787, 2130968788, 2130968789, 2130968790, 2130968791, 
    2130968792, 2130968793, 2130968794, 2130968795, 2130968796, 2130968797, 
    2130968798, 2130968799, 2130968800, 2130968801, 2130968802, 2130968803, 
    2130968804, 2130968805, 2130968806, 2130968808, 2130968809, 2130968810, 
    2130968811, 2130968812, 2130968813, 2130968814, 2130968815, 2130968816, 
    2130968819, 2130968820, 2130968821, 2130968822, 2130968823, 2130968824, 
    2130968826, 2130968842, 2130968844, 2130968848, 2130968849, 2130968868 
  };

  public static final int[] attrsCoordinator = new int[] {
    16842927, 16842948, 16843046, 16843047, 16843048, 2130968708, 
    2130968710, 2130968845, 2130968920 
  };

  public static final int[] attrsAppBar = new int[] {
    16842931, 16842996, 16842997, 16843137 
  };

  public static final int[] attrsFlow = new int[] {
    16843436, 16843437 
  };

  public static final int[] attrsCollapsing = new int[] {
    16842766, 16842960, 16843156, 16843230, 16843231, 16843232 
  };

  public static final int[] attrsView = new int[] {
    16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 
    16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 
    16843375, 2130968589, 2130968607, 2130968608, 2130968616, 2130968680, 
    2130968749, 2130968750, 2130968862, 2130968919, 2130968984 
  };

  public static final int[] attrsSnackbar = new int[] {
    16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 
    16843057, 2130968890, 2130968937 
  };

  public static final int[] attrsScrim = new int[] {
    2130968850, 2130968851, 2130968852, 2130968853, 2130968854, 2130968855 
  };

  public static final int[] attrsBanner = new int[] {
    2130968618, 2130968714, 2130968877, 2130968992, 2130968993 
  };

  public static final int[] attrsCompound = new int[] {
    2130968864, 2130968867 
  };

  public static final int[] attrsIcon = new int[] {
    2130968619, 2130968691, 2130968761, 2130968856, 2130968891, 2130968921 
  };

  public static final int[] attrsGroup = new int[] {
    2130968719 
  };

  public static final int[] attrsHint = new int[] {
    2130968657, 2130968948 
  };

  public static final int[] attrsCheck = new int[] {
    2130968712, 2130968713, 2130968840, 2130968843, 2130968857, 2130968985, 
    2130968986 
  };

  public static final int[] attrsRadio = new int[] {
    16843126, 16843465, 2130968869 
  };

  public static final int[] attrsTag = new int[] {
    2130968935 
  };

  public static final int[] attrsSeek = new int[] {
    2130968615, 2130968891, 2130969000 
  };

  public static final int[] attrsPager = new int[] {
    2130968870, 2130968873 
  };

  public static final int[] attrsPicker = new int[] {
    16842948, 16842993, 2130968726, 2130968727, 2130968728, 2130968729, 
    2130968730, 2130968762, 2130968904, 2130968927, 2130968933 
  };

  public static final int[] attrsCalendar = new int[] {
    16842970, 16843039, 16843296, 16843364, 2130968658, 2130968673, 
    2130968701, 2130968743, 2130968751, 2130968760, 2130968894, 2130968895, 
    2130968913, 2130968914, 2130968938, 2130968943, 2130969001 
  };

  public static final int[] attrsClock = new int[] {
    16842930, 16843126, 16843131, 16843362, 2130968888 
  };

  public static final int[] attrsList = new int[] {
    16842960, 2130968678 
  };

  public static final int[] attrsExpand = new int[] {
    2130968702 
  };

  public static final int[] attrsSheet = new int[] {
    16843044, 16843045, 16843074, 2130968922, 2130968931, 2130968944, 
    2130968945, 2130968947, 2130968962, 2130968963, 2130968964, 2130968987, 
    2130968988, 2130968989 
  };

  public static final int[] attrsDialog = new int[] {
    16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 
    16843105, 16843106, 16843107, 16843108, 16843692, 2130968732, 
    2130968949 
  };

  public static final int[] attrsFab = new int[] {
    16842927, 16843072, 2130968645, 2130968660, 2130968661, 2130968681, 
    2130968682, 2130968683, 2130968684, 2130968685, 2130968686, 2130968838, 
    2130968839, 2130968841, 2130968859, 2130968860, 2130968888, 2130968939, 
    2130968940, 2130968941, 2130968970, 2130968971, 2130968972, 2130968973, 
    2130968974, 2130968975, 2130968976, 2130968977, 2130968978 
  };

  /**
   * Its 14 entries are all from the larger range; the ChipGroup constants above map to these
   * slots.
   */
  public static final int[] attrsChipGroup = new int[] {
    2130968723, 2130968884, 2130968885, 2130968886, 2130968905, 2130968906, 
    2130968907, 2130968911, 2130968912, 2130968990, 2130968991, 2130968994, 
    2130968995, 2130968996 
  };

  public static final int[] attrsAvatar = new int[] {
    16842960, 2130968675, 2130968676, 2130968719, 2130968755, 2130968934 
  };

  /**
   * Five entries; the first, 2130968678, is also the last entry of attrsList.
   */
  public static final int[] attrsBottomNav = new int[] {
    2130968678, 2130968900, 2130968901, 2130968902, 2130968903 
  };

  public static final int[] attrsCardView = new int[] {
    16842752, 16842970, 2130968871, 2130968872, 2130968960 
  };

  public static final int[] attrsSearchBar = new int[] {
    16842964, 2130968633, 2130968634 
  };

  /**
   * Three entries, all in the smaller range; no Index constant in this class is named for it.
   */
  public static final int[] attrsTimePicker = new int[] {
    16842960, 16842994, 16842995 
  };
}
