/*
 * Shows the camera preview on this surface and passes every preview frame to a
 * ProcessImageAndDrawResults view. When the surface is created, it opens a front-facing camera if
 * one exists and otherwise the default camera, then attaches the display and the frame callback.
 * surfaceChanged sets the display orientation, picks a preview size near 640x480, starts the
 * preview and resizes the view to the preview's proportions. The callback writes into the draw
 * view's shared buffers and size fields and invalidates it, so face processing runs in that view's
 * onDraw. surfaceDestroyed sets mFinished, which makes the callback drop frames, and releases the
 * camera.
 */
package br.com.cyrivel.ipontomobile.helper.Facial;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * SurfaceView que exibe o preview da câmera e repassa cada quadro para o ProcessImageAndDrawResults.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
    private final SurfaceHolder mHolder;
    /**
     * Draw view that receives each frame; setCameraDisplayOrientation also writes its rotation and
     * angle fields.
     */
    ProcessImageAndDrawResults mDraw;
    public Camera mCamera;
    /**
     * Index of the camera to open; stays 0 when no front-facing camera is found.
     */
    int cameraId = 0;
    /**
     * True once the surface is destroyed; the frame callback ignores frames while it is set.
     */
    public boolean mFinished;

    Context mContext;

    public Preview(Context context, ProcessImageAndDrawResults draw) {
        super(context);

        this.mContext = context;

        mDraw = draw;

        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    private Camera.PreviewCallback cbPreview() {
        return (data, camera) -> {
                // Drops frames after surfaceDestroyed, or when no draw view was given, so nothing
                // is written into the buffers of a stopped view.
                if( mDraw == null || mFinished )
                    return;

                    // The buffers are allocated once, on the first frame, from the preview size in
                    // effect at that moment; later frames reuse them.
                    if( mDraw.mYUVData == null ) {
                        Camera.Parameters parameters = camera.getParameters();
                        mDraw.mImageWidth = parameters.getPreviewSize().width;
                        mDraw.mImageHeight = parameters.getPreviewSize().height;

                        // Three bytes per pixel for the RGB output of decodeYUV420SP; a 640x480
                        // preview gives 921600 bytes.
                        mDraw.mRGBData = new byte[3*mDraw.mImageWidth*mDraw.mImageHeight];
                        mDraw.mYUVData = new byte[data.length];
                    }

                    // Copies the frame into the draw view's own buffer, which its onDraw decodes
                    // after the invalidate below.
                    System.arraycopy(data, 0, mDraw.mYUVData, 0, data.length);
                    mDraw.invalidate();
        };
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Cleared here so frames are accepted again when the surface is recreated.
        mFinished = false;

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        boolean fFront = false;

        // The loop has no break, so when several cameras face the front, the last one found is
        // used.
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.getCameraInfo(i, cameraInfo);

            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                fFront = true;
            }
        }

        // Camera.open throws when another app holds the camera or access is disabled, so it runs
        // inside the try that shows the error dialog.
        try {
            if (fFront) {
                mCamera = Camera.open(cameraId);
            } else {
                mCamera = Camera.open();
            }

            // Camera.open() with no index returns null on a device without a back-facing camera;
            // the surface then stays without a preview.
            if (mCamera == null)
                return;

            mCamera.setPreviewDisplay(mHolder);
            mCamera.setPreviewCallback(cbPreview());
        } catch (Exception exception) {
            // The dialog's Ok button kills the whole process.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage("Falha ao tentar usar a câmera!"  ).setPositiveButton("Ok", (dialog, id) -> android.os.Process.killProcess(android.os.Process.myPid())).show();

            // Releases a camera that was opened before the failure so it is not left held.
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                mCamera.release();
                mCamera = null;
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surface will be destroyed when we return, so stop the preview.
        try {
            // Set before the release so a frame callback arriving during teardown returns early.
            mFinished = true;

            if (mCamera != null) {
                mCamera.stopPreview();
                // The field is nulled after release so surfaceChanged and any later teardown see
                // no camera.
                mCamera.setPreviewCallback(null);
                mCamera.release();
                mCamera = null;
            }
        }catch (Exception e){
            Log.d("minha", "surfaceDestroyed :: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        try {
            // Nothing to configure when opening the camera failed in surfaceCreated.
            if (mCamera == null)
                return;

            if (mHolder.getSurface() == null) {
                // preview surface does not exist
                return;
            }

            Camera.Parameters parameters = mCamera.getParameters();

            setCameraDisplayOrientation(mContext, cameraId, mCamera);

            // escolhe o tamanho de preview mais próximo de 640x480
            int previewWidth = 0;
            int previewHeight = 0;
            // The search starts from 0x0, whose squared distance to 640x480 is 640000; a supported
            // size replaces the current pick only when it is strictly closer.
            int MIN_PREFFERED_WIDTH = 640;
            int MIN_PREFFERED_HEIGHT = 480;

            for (Camera.Size size : parameters.getSupportedPreviewSizes())
            {
                // Compares squared distances to 640x480. For example, 320x240 scores
                // 102400+57600=160000 and 1280x720 scores 409600+57600=467200, so 320x240 beats
                // 1280x720; on a tie, the size listed first is kept.
                if ((previewWidth - MIN_PREFFERED_WIDTH) * (previewWidth - MIN_PREFFERED_WIDTH) + (previewHeight - MIN_PREFFERED_HEIGHT) * (previewHeight - MIN_PREFFERED_HEIGHT) > (size.width - MIN_PREFFERED_WIDTH) * (size.width - MIN_PREFFERED_WIDTH) + (size.height - MIN_PREFFERED_HEIGHT) * (size.height - MIN_PREFFERED_HEIGHT)) {
                    previewWidth = size.width;
                    previewHeight = size.height;
                }
            }

            // parâmetros não suportados pela câmera são ignorados
            try {
                // Stays 0x0 when no supported size is closer to 640x480 than 0x0 is (1920x1080
                // alone scores 1998400); the camera's current preview size is then kept.
                if( previewWidth * previewHeight > 0 )
                    parameters.setPreviewSize(previewWidth, previewHeight);

                // Any exception from these settings or from setParameters is swallowed, and the
                // preview is still started below.
                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_PORTRAIT);

                // set autofocus
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

                // set parameters
                mCamera.setParameters(parameters);
            }catch (Exception ee){
            }

            try {
                // If the preview cannot start, the method returns before the view is resized.
                mCamera.startPreview();
            } catch (Exception eee){
                Log.d("minha", "Error startPreview: " + eee.getMessage());

                return;
            }

            // Ajusta a altura da view à proporção do preview da câmera
            Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
            float camWidth = previewSize.width;
            float camHeight = previewSize.height;
            float ratioCameraPreview = camWidth / camHeight;

            // The size above is read back from the camera because it may differ from the one
            // requested. Inverting gives height/width: a 640x480 preview gives 0.75, and
            // makeResizeForCameraAspect then makes a 720-pixel-wide view 960 pixels tall.
            ratioCameraPreview = 1 / ratioCameraPreview;
            makeResizeForCameraAspect(ratioCameraPreview);
        }catch (Exception e){
            Log.d("minha", "surfaceChanged :: " + e.getMessage());
        }
    }

    /**
     * Keeps the view's current width and sets its height to width divided by the ratio;
     * setLayoutParams is skipped when that height is already set, so repeated calls with the same
     * ratio cause no new layout.
     */
    public void makeResizeForCameraAspect(float cameraAspectRatio){
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();

        int newWidth = this.getWidth();
        int newHeight = (int)(newWidth / cameraAspectRatio);
        if (newHeight != layoutParams.height){
            layoutParams.height = newHeight;
            layoutParams.width = newWidth;
        }else
            return;

        this.setLayoutParams(layoutParams);

        this.invalidate();
    }

    // Correção da orientação do display
    public void setCameraDisplayOrientation(Context context, int cameraId, Camera camera) {
        // Derives the preview rotation from the camera's mounting orientation and the display
        // rotation, with fixed results for some combinations.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();

        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        // Stores the raw rotation constant and its degree value on the draw view before any early
        // return below.
        mDraw.rotation = rotation;
        mDraw.angle = degrees;

        // Display at 90 with a camera mounted at 90 gets no display rotation, bypassing the
        // formula.
        if ((rotation == Surface.ROTATION_90) && (info.orientation == 90)) {
            camera.setDisplayOrientation(0);
            return;
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras mirror the image, so the summed angle is negated: orientation 270 with
            // display at 0 gives 270, then (360-270)%360 = 90.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            // Back cameras subtract the display angle, and +360 keeps it non-negative: orientation
            // 90 with display at 90 gives 0.
            result = (info.orientation - degrees + 360) % 360;
        }

        // For a camera mounted at 270 with display at 270, only the back-camera formula yields 0
        // here; that result is replaced by 180.
        if ((rotation == Surface.ROTATION_270) && (info.orientation == 270) && (result == 0)) {
            camera.setDisplayOrientation(180);
            return;
        }

        // For a camera mounted at 270 with display at 90, only the back-camera formula yields 180
        // here; that result is replaced by 0.
        if ((rotation == Surface.ROTATION_90) && (info.orientation == 270) && (result == 180)) {
            camera.setDisplayOrientation(0);
            return;
        }

        camera.setDisplayOrientation(result);
    }
}
