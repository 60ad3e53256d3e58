/*
 * Stand-in for the Luxand FaceSDK, a licensed native face library that can't be had here.
 * Only the members the app calls exist. Its licence check stays in force: ActivateLibrary
 * always refuses, and every other call answers the library's "not activated" error, so no
 * face is ever detected and the app's own refusal paths run.
 */
package com.luxand;

public class FSDK {

    public static final int FSDKE_OK = 0;
    public static final int FSDKE_NOT_ACTIVATED = -2;

    public static class HTracker {
    }

    public static class HImage {
    }

    public static class TPoint {
        public int x;
        public int y;
    }

    public static class FSDK_Features {
        public TPoint[] features = new TPoint[0];
    }

    public static class FSDK_IMAGEMODE {
        public static final int FSDK_IMAGE_GRAYSCALE_8BIT = 0;
        public static final int FSDK_IMAGE_COLOR_24BIT = 1;
        public static final int FSDK_IMAGE_COLOR_32BIT = 2;
        public int mode;
    }

    /** The licence is never granted by this stand-in. */
    public static int ActivateLibrary(String licenseKey) {
        return FSDKE_NOT_ACTIVATED;
    }

    public static int Initialize() {
        return FSDKE_NOT_ACTIVATED;
    }

    public static int CreateTracker(HTracker tracker) {
        return FSDKE_NOT_ACTIVATED;
    }

    public static int FreeTracker(HTracker tracker) {
        return FSDKE_NOT_ACTIVATED;
    }

    public static int ClearTracker(HTracker tracker) {
        return FSDKE_NOT_ACTIVATED;
    }

    public static int LoadTrackerMemoryFromFile(HTracker tracker, String fileName) {
        return FSDKE_NOT_ACTIVATED;
    }

    public static int SaveTrackerMemoryToFile(HTracker tracker, String fileName) {
        return FSDKE_NOT_ACTIVATED;
    }

    public static int SetTrackerMultipleParameters(HTracker tracker, String parameters, int[] errorPosition) {
        return FSDKE_NOT_ACTIVATED;
    }

    public static int LoadImageFromBuffer(HImage image, byte[] buffer, int width, int height, int scanLine, FSDK_IMAGEMODE imageMode) {
        return FSDKE_NOT_ACTIVATED;
    }

    public static int LoadImageFromFile(HImage image, String fileName) {
        return FSDKE_NOT_ACTIVATED;
    }

    public static int SaveImageToFile(HImage image, String fileName) {
        return FSDKE_NOT_ACTIVATED;
    }

    public static int CreateEmptyImage(HImage image) {
        return FSDKE_NOT_ACTIVATED;
    }

    public static int FreeImage(HImage image) {
        return FSDKE_NOT_ACTIVATED;
    }

    public static int MirrorImage(HImage image, boolean useVerticalMirroringInsteadOfHorizontal) {
        return FSDKE_NOT_ACTIVATED;
    }

    public static int RotateImage90(HImage source, int multiplier, HImage destination) {
        return FSDKE_NOT_ACTIVATED;
    }

    public static int FeedFrame(HTracker tracker, long cameraIdx, HImage image, long[] faceCount, long[] ids) {
        return FSDKE_NOT_ACTIVATED;
    }

    public static int GetTrackerEyes(HTracker tracker, long cameraIdx, long id, FSDK_Features features) {
        return FSDKE_NOT_ACTIVATED;
    }

    public static int GetTrackerFacialAttribute(HTracker tracker, long cameraIdx, long id, String attributeName, String[] attributeValues, long maxSizeInBytes) {
        return FSDKE_NOT_ACTIVATED;
    }

    public static int GetValueConfidence(String attributeValues, String value, float[] confidence) {
        return FSDKE_NOT_ACTIVATED;
    }

    public static int GetAllNames(HTracker tracker, long id, String[] names, long maxSizeInBytes) {
        return FSDKE_NOT_ACTIVATED;
    }

    public static int LockID(HTracker tracker, long id) {
        return FSDKE_NOT_ACTIVATED;
    }

    public static int UnlockID(HTracker tracker, long id) {
        return FSDKE_NOT_ACTIVATED;
    }

    public static int PurgeID(HTracker tracker, long id) {
        return FSDKE_NOT_ACTIVATED;
    }

    public static int SetName(HTracker tracker, long id, String name) {
        return FSDKE_NOT_ACTIVATED;
    }
}
