/*
 * A pick-mode value that ThumbPhotoAdapter's click handler compares against.
 */
package com.lanbetec;

public class PickConfig {
    public static final int MODE_SINGLE_PICK = 1;
}
