/*
 * Binary search over a long array that must be sorted in ascending order.
 */
package media

object SearchUtil {
    // Index of the first element >= value (> value when not inclusive); array.size if none.
    @JvmStatic
    fun binarySearchCeil(array: LongArray, value: Long, inclusive: Boolean): Int {
        var low = 0
        var high = array.size
        while (low < high) {
            val mid = (low + high) ushr 1
            // For [1, 3, 3, 5] and value 3 it returns 1 when inclusive and 3 when not; value 9
            // gives 4.
            if (array[mid] < value || (!inclusive && array[mid] == value)) low = mid + 1 else high = mid
        }
        return low
    }
}
