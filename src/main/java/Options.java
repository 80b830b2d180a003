/**
 * Static settings read across the program, mostly on/off switches with their starting values plus
 * a few counts and limits. None is final, so any can change while running. worldScale divides
 * translations in FixedMath.toTransform, so 1500 units become 1.5 with the default 1000.
 */
public final class Options
{
    static boolean toggleOne = true;
    static boolean toggleTwo = true;
    static boolean toggleThree = true;
    static boolean toggleFour = true;
    static boolean toggleFive = false;
    static boolean toggleSix = false;
    static boolean toggleSeven = true;
    static boolean toggleEight = true;
    static boolean toggleNine = true;
    static boolean toggleTen = false;
    static boolean toggleEleven = true;
    static boolean toggleTwelve = false;
    static boolean toggleThirteen = true;
    static boolean toggleFourteen = false;
    static boolean edgeTexture = false;
    static boolean toggleSixteen = true;
    static boolean toggleSeventeen = true;
    static boolean toggleEighteen = true;
    static boolean toggleNineteen = false;
    static boolean toggleTwenty = false;
    static boolean modelShadows = false;
    static boolean longStrips = false;
    static boolean spriteBackgrounds = false;
    static boolean toggleTwentyFour = false;
    static boolean toggleTwentyFive = false;
    static int objectDetail = 0;
    static boolean backfaceCulling = true;
    static int currentIndex = 0;
    static boolean toggleTwentySeven = false;
    static int detailLevel = 4;
    static int maxCount = 10;
    static float worldScale = 1000.0F;
    static boolean toggleTwentyEight = true;
    static boolean toggleTwentyNine = false;
    /**
     * Set once at class initialization as the opposite of toggleTwentyNine, so it starts true.
     * Later changes to toggleTwentyNine do not update it.
     */
    static boolean toggleThirty = !Options.toggleTwentyNine;
    static int sampleRate = 100;
    static int timeoutMs = 1000;
    static boolean toggleThirtyOne = false;
    static boolean toggleThirtyTwo = false;
}
