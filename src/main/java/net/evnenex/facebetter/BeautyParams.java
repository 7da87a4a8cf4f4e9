/*
 * Groups eighteen nested enums, one per adjustable beauty, makeup or reshape option, each pairing
 * its constants with a fixed int code. Each code is passed explicitly to the constructor and read
 * back through getValue. In every enum the codes run from 0 upward, without gaps, in declaration
 * order. No enum here maps an int back to a constant, so any code that stores or receives these
 * numbers must stay in step with the lists below.
 */
package net.evnenex.facebetter;

/**
 * Beauty effect parameter enums.
 */
public class BeautyParams {
    /**
     * Chroma key color enum for selecting chroma key color.
     */
    public enum ChromaKeyColor {
        /**
         * Codes run from 0 to 2. Each code is the constructor argument, not ordinal(), so moving a
         * line does not change its number.
         */
        GREEN(0),
        BLUE(1),
        RED(2);

        /**
         * The field is final and set once by the constructor, so a constant's code cannot change
         * at run time. Every enum below repeats this same field, constructor and getter.
         */
        private final int value;

        ChromaKeyColor(int value) {
            this.value = value;
        }

        /**
         * Returns the explicit code. It equals ordinal() only because the numbering matches
         * declaration order, so read codes through this method rather than ordinal().
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * Pupil color enum for selecting pupil color.
     */
    public enum PupilColor {
        /**
         * Nine colors, coded 0 (HAZEL) to 8 (SLATE). GLOW is 7 here, while ContourStyle.GLOW is 2
         * and EyeShadowStyle.GLOW is 4, so a number only has meaning together with its enum.
         */
        HAZEL(0),
        ICE(1),
        MOCHA(2),
        OLIVE(3),
        GLOSS(4),
        MOSS(5),
        SAND(6),
        GLOW(7),
        SLATE(8);

        private final int value;

        PupilColor(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Eyelash color enum for selecting eyelash color.
     */
    public enum EyelashColor {
        /**
         * BLACK is 0 here, but 1 in EyebrowColor and 5 in EyeLinerColor.
         */
        BLACK(0),
        BROWN(1),
        SOFT_BLACK(2);

        private final int value;

        EyelashColor(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Eyelash style enum for selecting eyelash style.
     */
    public enum EyelashStyle {
        /**
         * Six styles coded 0 to 5, so the only codes this enum produces are the ints 0 through 5.
         */
        CLASSIC(0),
        MANGA(1),
        WINGED(2),
        WISPY(3),
        CLUSTERED(4),
        DOLL(5);

        private final int value;

        EyelashStyle(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Eyebrow color enum for selecting eyebrow color.
     */
    public enum EyebrowColor {
        /**
         * Four colors coded 0 to 3. DARK_BROWN, not BLACK, takes code 0 here.
         */
        DARK_BROWN(0),
        BLACK(1),
        SOFT_BROWN(2),
        ASH_BROWN(3);

        private final int value;

        EyebrowColor(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Eyebrow style enum for selecting eyebrow style.
     */
    public enum EyebrowStyle {
        /**
         * SOFT is 1 here, 5 in EyeLinerStyle, 0 in EyeShadowStyle and 2 in BlushStyle.
         */
        NATURAL(0),
        SOFT(1),
        FEATHERED(2),
        MIST(3),
        ARCHED(4),
        POWDER(5),
        WILD(6),
        FULL(7),
        STRAIGHT(8);

        private final int value;

        EyebrowStyle(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Eye liner color enum for selecting eyeliner color.
     */
    public enum EyeLinerColor {
        /**
         * Seven colors coded 0 to 6, starting with BURGUNDY. EyeShadowColor.BURGUNDY is 6 instead.
         */
        BURGUNDY(0),
        PLUM(1),
        CHOCOLATE(2),
        COFFEE(3),
        MAUVE(4),
        BLACK(5),
        GREY(6);

        private final int value;

        EyeLinerColor(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Eye liner style enum for selecting eyeliner style.
     */
    public enum EyeLinerStyle {
        /**
         * Six styles coded 0 to 5. CLASSIC is 0 here, the same as in EyelashStyle, but 4 in
         * BlushStyle.
         */
        CLASSIC(0),
        FLICK(1),
        CAT_EYE(2),
        NATURAL(3),
        BOLD(4),
        SOFT(5);

        private final int value;

        EyeLinerStyle(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Eye shadow color enum for selecting eye shadow color.
     */
    public enum EyeShadowColor {
        /**
         * Eight colors coded 0 to 7, ending with CHARCOAL at 7.
         */
        PLUM(0),
        BROWN(1),
        GOLD(2),
        PINK(3),
        CHAMPAGNE(4),
        CARAMEL(5),
        BURGUNDY(6),
        CHARCOAL(7);

        private final int value;

        EyeShadowColor(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Eye shadow style enum for selecting eye shadow style.
     */
    public enum EyeShadowStyle {
        /**
         * Seven styles coded 0 to 6, with SOFT taking code 0.
         */
        SOFT(0),
        CREASE(1),
        SMOKY(2),
        HALO(3),
        GLOW(4),
        DRAMA(5),
        WARM(6);

        private final int value;

        EyeShadowStyle(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Contour style enum for selecting contour style.
     */
    public enum ContourStyle {
        /**
         * NATURAL is 0 here, as it is in EyebrowStyle and SmoothingStyle, but 3 in EyeLinerStyle.
         */
        NATURAL(0),
        SCULPT(1),
        GLOW(2),
        SLIM(3),
        NOSE(4),
        GLAM(5);

        private final int value;

        ContourStyle(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Blush color enum for selecting blush color.
     */
    public enum BlushColor {
        /**
         * Seven colors coded 0 to 6. BERRY is 3 here but 8 in LipstickColor.
         */
        CORAL_PINK(0),
        DUSTY_ROSE(1),
        VIVID_RED(2),
        BERRY(3),
        SUNSET_ORANGE(4),
        PEACH(5),
        SAKURA_PINK(6);

        private final int value;

        BlushColor(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Blush style enum for selecting blush style.
     */
    public enum BlushStyle {
        /**
         * Seven styles coded 0 to 6. DOLL is 5 here, matching EyelashStyle.DOLL.
         */
        SUN_KISSED(0),
        IGARI(1),
        SOFT(2),
        APPLE(3),
        CLASSIC(4),
        DOLL(5),
        ROSE(6);

        private final int value;

        BlushStyle(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Lipstick color enum for selecting lipstick color.
     */
    public enum LipstickColor {
        /**
         * Ten colors coded 0 to 9, so NUDE, the last, has the highest code, 9.
         */
        ROUGE(0),
        RETRO_RED(1),
        PEACH(2),
        CORAL_ORANGE(3),
        GENTLE_PINK(4),
        VITALITY_ORANGE(5),
        ROSEWOOD(6),
        BRICK_RED(7),
        BERRY(8),
        NUDE(9);

        private final int value;

        LipstickColor(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Body reshape enum for selecting body reshape parameters.
     */
    public enum BodyReshape {
        /**
         * Nine body adjustments coded 0 to 8. The face-only Reshape codes below reuse the same
         * numbers, so the enum type is what tells them apart.
         */
        BODY_SLIM(0),
        WAIST_SLIM(1),
        LEG_SLIM(2),
        SHOULDER_SLIM(3),
        ARM_SLIM(4),
        LEG_LONG(5),
        BUST_ENHANCE(6),
        LEG_STRETCH(7),
        TORSO_LONG(8);

        private final int value;

        BodyReshape(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Reshape enum for selecting face reshape parameters.
     */
    public enum Reshape {
        /**
         * Twenty-six face adjustments coded 0 to 25. A constant appended at the end would need 26
         * to keep the run without gaps.
         */
        FACE_THIN(0),
        FACE_V_SHAPE(1),
        FACE_NARROW(2),
        FACE_SHORT(3),
        CHEEKBONE(4),
        JAWBONE(5),
        CHIN(6),
        NOSE_SLIM(7),
        EYE_SIZE(8),
        EYE_DISTANCE(9),
        FACE_SMALL(10),
        FOREHEAD(11),
        NOSE_LONG(12),
        PHILTRUM(13),
        MOUTH_SIZE(14),
        MOUTH_POSITION(15),
        MOUTH_SMILE(16),
        LIP_THICKNESS(17),
        EYE_ROUND(18),
        EYE_POSITION(19),
        EYE_ANGLE(20),
        EYE_CORNER_OPEN(21),
        LOWER_EYELID(22),
        BROW_POSITION(23),
        BROW_DISTANCE(24),
        BROW_THICKNESS(25);

        private final int value;

        Reshape(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Smoothing style enum for selecting smoothing style.
     */
    public enum SmoothingStyle {
        /**
         * Three styles coded 0 to 2, with NATURAL at 0.
         */
        NATURAL(0),
        TEXTURE(1),
        SMOOTH(2);

        private final int value;

        SmoothingStyle(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Whitening style enum for selecting whitening style.
     */
    public enum WhiteningStyle {
        /**
         * Five styles coded 0 to 4, from COLD_WHITE at 0 to TAN at 4.
         */
        COLD_WHITE(0),
        PINK_WHITE(1),
        WARM_WHITE(2),
        WHEAT(3),
        TAN(4);

        private final int value;

        WhiteningStyle(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
