package com.brivotec.brivotec;

/**
 * Makes a drill the saved practice mode, which the practice flow after the drill screen (safety
 * rules, target settings, RangeSpecActivity) and the drill settings screens read.
 */
public class DrillSetup {

    /**
     * Each configure method only saves its mode. Calling one again just saves the same mode again.
     */
    private void configure(AppSettings.PracticeMode mode) {
        // The drill select tap counted the session; its screens count none
        AppSettings.getInstanceOrThrow().savePracticeMode(mode);
    }

    public void configureFreeTarget() {
        configure(AppSettings.PracticeMode.freeTarget);
    }

    public void configureBlackSteel() {
        configure(AppSettings.PracticeMode.blackSteel);
    }

    public void configureTopScore() {
        configure(AppSettings.PracticeMode.topScore);
    }

    public void configureQuickHit() {
        configure(AppSettings.PracticeMode.quickHit);
    }
}
