package app.playservices;

final class FlagMapper {
    // returns the value whose zero-based position equals i, or 1 if none does
    static int findMatchingValue(int i) {
        // Value k sits at index k-1, so i = 0 to 2 gives i+1 and anything else gives 1.
        int[] values = new int[]{1, 2, 3};
        int j = 0;
        while (j < 3) {
            int k = values[j];
            if (k - 1 == i) {
                return k;
            }
            ++j;
        }
        return 1;
    }
}
