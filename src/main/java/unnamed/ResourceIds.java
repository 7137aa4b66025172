/*
 * Groups fixed integer constants into four nested holder classes, each filled by its own static
 * initializer when that holder class is first used.
 */
package unnamed;

public final class ResourceIds {

    public static final class Styleable {
        /**
         * These finals are assigned in a static block rather than at declaration, so they are not
         * compile-time constants. Code that uses them reads the fields at run time instead of
         * having the numbers copied in at compile time.
         */
        public static final int[] attrIds;
        public static final int first;
        public static final int second;
        public static final int third;
        public static final int fourth;
        public static final int fifth;

        static {
            first = 6;
            second = 7;
            third = 8;
            fourth = 9;
            fifth = 10;

            // attrIds holds fourteen values; the five int fields above are separate values set in
            // the same block.
            attrIds = new int[]{
                    2130968639,
                    2130968640,
                    2130968649,
                    2130968753,
                    2130968765,
                    2130968766,
                    2130968767,
                    2130968768,
                    2130968769,
                    2130968770,
                    2130968771,
                    2130968959,
                    2130968971,
                    2130969177
            };
        }
    }

    public static final class Ids {
        public static final int firstId;
        public static final int secondId;

        static {
            firstId = 2131231098;
            secondId = 2131231099;
        }
    }

    public static final class Dimens {
        public static final int firstDimen;
        public static final int secondDimen;
        public static final int thirdDimen;
        public static final int fourthDimen;
        public static final int fifthDimen;

        static {
            firstDimen = 2131165367;
            secondDimen = 2131165368;
            thirdDimen = 2131165369;
            fourthDimen = 2131165370;
            fifthDimen = 2131165371;
        }
    }

    public static final class Colors {
        public static final int firstColor;
        public static final int secondColor;

        static {
            firstColor = 2131099795;
            secondColor = 2131099796;
        }
    }
}
