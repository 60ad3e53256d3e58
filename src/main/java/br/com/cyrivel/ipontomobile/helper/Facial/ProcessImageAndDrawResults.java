/*
 * Runs face detection and recognition on each camera frame from onDraw and draws the result over
 * the preview. Preview fills mYUVData and the size fields and invalidates the view; onDraw decodes
 * the frame to RGB, mirrors it, turns it by 90 degrees and feeds it to the tracker held by the
 * application. More than one face, a failed liveness check, or an unknown or ambiguous name ends
 * the activity through finalizaComFalha. A recognized face either stops processing at once in
 * normal mode or, in live mode, stores the name in gCodPed so that later frames wait for a smile.
 */
package br.com.cyrivel.ipontomobile.helper.Facial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import br.com.cyrivel.ipontomobile.MyApplication;
import br.com.cyrivel.ipontomobile.activities.FacialActivity;
import br.com.cyrivel.ipontomobile.dao.PedestreDAO;
import br.com.cyrivel.ipontomobile.models.Pedestre;

import com.luxand.FSDK;

import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * View que processa cada quadro da câmera com o FaceSDK e desenha o resultado sobre o preview.
 */
public class ProcessImageAndDrawResults extends View {
    Paint mPaintBlue, mPaintGreen, mPaintRed;
    float mDensity;

    /**
     * Camera preview size, set by Preview's callback on the first frame; onDraw decodes with these
     * dimensions.
     */
    int mImageWidth, mImageHeight;

    /**
     * Latest raw frame copied in by Preview; it is null until the first frame, and onDraw analyses
     * nothing while it is null.
     */
    byte[] mYUVData;
    /**
     * RGB output of decodeYUV420SP, 3 bytes per pixel, allocated by Preview together with
     * mYUVData.
     */
    byte[] mRGBData;
    Context mContext;

    /**
     * Holds the tracker handle mTracker_FSDK that every FSDK tracker call in this view uses.
     */
    private final MyApplication app = MyApplication.getInstance();
    public final int MAX_FACES = 2;
    /**
     * onDraw fills slot 0 with the box of the single tracked face, in view pixels.
     */
    final FaceRectangle mFacePositions[] = new FaceRectangle[MAX_FACES];
    final long mIDs[] = new long[MAX_FACES];
    /**
     * Held while onDraw rewrites slot 0 of mFacePositions and mIDs.
     */
    final Lock faceLock = new ReentrantLock();
    /**
     * Display rotation constant and its degrees, written by Preview.setCameraDisplayOrientation.
     */
    int rotation=0;
    int angle = -1;
    Activity mActivity;
    /**
     * Name the tracker returned for a recognized face in live mode. While it is non-null, onDraw
     * runs the smile check instead of recognition; it is cleared once processing stops.
     */
    private String gCodPed = null;

    /**
     * One-element output arrays that the FSDK calls fill with the liveness score and the attribute
     * text.
     */
    private final float mScore[] = new float[1];
    private final String mAttributeValue[] = new String[1];
    /**
     * Smile confidence output; null means the smile check has not started, and it is reset to null
     * after a smile passes.
     */
    private float[] confidenceSmile;

    /**
     * Set to 1 to stop processing; the next onDraw then sets mStopped to 1 and clears gCodPed.
     */
    public int mStopping = 0;
    public int mStopped = 0;

    boolean rotated = false;


    public ProcessImageAndDrawResults(Context context, Activity activity, float density) {
        super(context);

        mContext = context;
        mDensity = density;
        mActivity = activity;

        // pinturas para os textos e o retângulo da face
        mPaintBlue = new Paint();
        mPaintBlue.setStyle(Paint.Style.FILL);
        mPaintBlue.setColor(Color.BLUE);
        // Text sizes are scaled by the display density passed to the constructor.
        mPaintBlue.setTextSize(14 * mDensity);
        mPaintBlue.setTextAlign(Paint.Align.CENTER);

        mPaintGreen = new Paint();
        mPaintGreen.setStyle(Paint.Style.STROKE);
        mPaintGreen.setColor(Color.GREEN);
        mPaintGreen.setStrokeWidth(1);

        mPaintRed = new Paint();
        mPaintRed.setStyle(Paint.Style.FILL);
        mPaintRed.setColor(Color.BLUE);
        mPaintRed.setTextSize(18 * mDensity);
        mPaintRed.setTextAlign(Paint.Align.CENTER);

        mYUVData = null;
        mRGBData = null;
    }

    /**
     * Builds a square face box from the two eye points. With cx as the distance between the eyes,
     * the box extends 1.44*cx to each side of their midpoint, 0.99*cx above it and 1.89*cx below
     * it. Eyes at (100,200) and (160,200) give cx=60 and the box (43,140)-(216,313).
     */
    void GetFaceFrame(FSDK.FSDK_Features Features, FaceRectangle fr) {
        if ((Features == null) || (fr == null))
            return;

        try {
            float xleft = Features.features[0].x;
            float yleft = Features.features[0].y;

            float xright = Features.features[1].x;
            float yright = Features.features[1].y;

            float w = xright - xleft;
            float h = yright - yleft;

            // The eye distance is truncated to whole pixels before the box is sized from it.
            int cx = (int) (Math.pow((w * w + h * h), 0.5));

            fr.x1 = (int)((xleft + xright) / 2 - 1.6 * cx * 0.9);
            fr.y1 = (int)((yleft + yright) / 2 - 1.1 * cx * 0.9);
            fr.x2 = (int)((xleft + xright) / 2 + 1.6 * cx * 0.9);
            fr.y2 = (int)((yleft + yright) / 2 + 2.1 * cx * 0.9);

            int cX = fr.x2 - fr.x1;
            int cY = fr.y2 - fr.y1;

            // Both spans come to about 2.88*cx, so this trim only removes rounding differences and
            // keeps the box square.
            if( cX > cY ) //ajusta a largura da face
                fr.x2 = fr.x1 + cY;
            else //ajusta a altura da face
                fr.y2 = fr.y1 + cX;
        }catch (Exception e){
            Toast.makeText(mContext, "GetFaceFrame :: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs after each invalidate from Preview and analyses the latest frame before drawing over
     * it.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        // This is also the stop state: once mStopping is 1, no frame is analysed again and the
        // live-mode name is dropped.
        if (mYUVData == null || mStopping == 1){
            mStopped = 1;
            gCodPed = null;
            super.onDraw(canvas);

            return;
        }

        // Decodes into mRGBData; Preview sized both buffers from the same preview size.
        decodeYUV420SP(mRGBData, mYUVData, mImageWidth, mImageHeight);

        FSDK.HImage Imagem = new FSDK.HImage();

        FSDK.FSDK_IMAGEMODE imagemode = new FSDK.FSDK_IMAGEMODE();
        imagemode.mode = FSDK.FSDK_IMAGEMODE.FSDK_IMAGE_COLOR_24BIT;

        // The row stride is width*3 bytes, matching the packed RGB layout written by
        // decodeYUV420SP.
        FSDK.LoadImageFromBuffer(Imagem, mRGBData, mImageWidth, mImageHeight, mImageWidth * 3, imagemode);

        int displayw = getWidth();
        // After the 90-degree turn, the image is mImageHeight pixels wide, so this ratio scales
        // image coordinates to the view width; a 480-pixel-high preview in a 720-pixel-wide view
        // gives 1.5.
        float ratio = 1.0f * displayw / mImageHeight;

        // fix for mirroring from camera
        FSDK.MirrorImage(Imagem, false);

        FSDK.HImage RotatedImage = new FSDK.HImage();
        FSDK.CreateEmptyImage(RotatedImage);
        FSDK.RotateImage90(Imagem, -1, RotatedImage);
        // Only the rotated copy is used from here on, so the source image is freed at once.
        FSDK.FreeImage(Imagem);

        long[] IDs = new long[MAX_FACES];
        // Single-element output for the number of faces the tracker reports in this frame.
        long[] face_count = new long[1];

        // detect faces
        FSDK.FeedFrame(app.mTracker_FSDK, 0, RotatedImage, face_count, IDs); // feed frame to tracker

        // Two or more faces end the session; zero faces fall through to the final else, which only
        // frees the image.
        if (face_count[0] > 1){
            finalizaComFalha("Mais de uma face na frente da câmera!");

            FSDK.FreeImage(RotatedImage);

            return;
        }

        if (face_count[0] == 1) {
            {
                faceLock.lock();
                // A fresh zeroed box is created each frame, so if the eye points cannot be read,
                // the box stays at 0,0,0,0.
                mFacePositions[0] = new FaceRectangle();
                mFacePositions[0].x1 = 0;
                mFacePositions[0].y1 = 0;
                mFacePositions[0].x2 = 0;
                mFacePositions[0].y2 = 0;
                mIDs[0] = IDs[0];

                FSDK.FSDK_Features Eyes = new FSDK.FSDK_Features();
                FSDK.GetTrackerEyes(app.mTracker_FSDK, 0, mIDs[0], Eyes);

                // GetFaceFrame works in rotated-image pixels; the lines below scale the box by
                // ratio and truncate back to int, so with ratio 1.5 an x1 of 43 becomes 64.
                GetFaceFrame(Eyes, mFacePositions[0]);

                // Resize original bitmap
                mFacePositions[0].x1 *= ratio;
                mFacePositions[0].y1 *= ratio;
                mFacePositions[0].x2 *= ratio;
                mFacePositions[0].y2 *= ratio;

                faceLock.unlock();

                // In live mode, recognition is already done. executaModoVivo frees RotatedImage on
                // each of its paths and returns -1 after reporting a failure, otherwise the smile
                // percentage to draw.
                if (gCodPed != null){
                    int sorriso = executaModoVivo(IDs, RotatedImage);

                    if (sorriso != -1){
                        canvas.drawRect(mFacePositions[0].x1, mFacePositions[0].y1, mFacePositions[0].x2, mFacePositions[0].y2, mPaintGreen);

                        // exibe o percentual do sorriso
                        canvas.drawText("   :)   Sorria "+sorriso+"% > 85%",
                                mFacePositions[0].x1 + (mFacePositions[0].x2 - mFacePositions[0].x1) * 0.5f,
                                mFacePositions[0].y1 + (mFacePositions[0].y2 - mFacePositions[0].y1) * 0.1f,
                                mPaintBlue);
                    }

                    super.onDraw(canvas);

                    return;
                }

                // A tracker ID of -1 is treated as no usable face.
                if( IDs[0] != -1 )
                {
                    int deslocamentoTexto = (int) (22 * mDensity );

                    canvas.drawRect(mFacePositions[0].x1, mFacePositions[0].y1,
                            mFacePositions[0].x2, mFacePositions[0].y2,
                            this.mPaintGreen);

                    // Get Liveness
                    int res = FSDK.GetTrackerFacialAttribute(app.mTracker_FSDK, 0, IDs[0], "Liveness", mAttributeValue, 1024);
                    if (res != FSDK.FSDKE_OK) {
                        app.myPrintLog("minha", this.getClass().getSimpleName(), "GetTrackerFacialAttribute > Liveness != FSDKE_OK", "ID:" + IDs[0] + "  -  Res: " + res, true, mContext, false);

                        FSDK.FreeImage(RotatedImage);

                        canvas.drawText("Validando...",
                                (mFacePositions[0].x1 + mFacePositions[0].x2) / 2.0f,
                                mFacePositions[0].y1 + deslocamentoTexto,
                                mPaintRed);

                        super.onDraw(canvas);

                        return;
                    }

                    FSDK.GetValueConfidence(mAttributeValue[0], "Liveness", mScore);
                    app.myPrintLog("minha", this.getClass().getSimpleName(), "GetValueConfidence", "ID: " + IDs[0] + "  -  Score: " + mScore[0], true, mContext, false);
                    // Scores below 0.15 end the session with the message that recognition from an
                    // image is not allowed.
                    if( mScore[0] < 0.15){
                        finalizaComFalha("Não é permitido o reconhecimento facial utilizando uma imagem!");

                        FSDK.FreeImage(RotatedImage);

                        return;
                    }

                    // get all names
                    String[] names = new String[1];
                    // The tracker returns the names for this ID as one string; a ';' in it means
                    // more than one enrolled name matched.
                    FSDK.GetAllNames(app.mTracker_FSDK, IDs[0], names, 1024);

                    if (names[0] != null && names[0].contains(";")) {
                        finalizaComFalha("Desculpe, mais de um nome encontrado para a mesma face!");

                    } else if ((names[0] == null) || (names[0].isEmpty())) {
                        finalizaComFalha("Face não foi identificada ou divergente!\n\nAcesse o menu 'Dados Pessoais' e confira a qualidade das faces cadastradas.");

                    } else {

                        // onDraw runs on the UI thread, so runOnUiThread executes this block
                        // immediately, before RotatedImage is freed below. It creates a new
                        // facialID and saves the frame as that ID plus .jpg in the app's external
                        // Pictures folder when the stored Pedestre requires a photo. It then
                        // either keeps the name in gCodPed for live mode or stops through
                        // executaModoNormal.
                        mActivity.runOnUiThread(() -> {
                            try {
                                String baseDir = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "";
                                ((FacialActivity) mActivity).facialID = UUID.randomUUID().toString();
                                String fileName = ((FacialActivity) mActivity).facialID + ".jpg";

                                try {
                                    PedestreDAO pedestreDAO = new PedestreDAO(mContext);
                                    Pedestre pedestre = pedestreDAO.pegaDadosDB("onDraw");

                                    // salva a imagem
                                    if (pedestre != null && pedestre.getExigeFoto().equals("S")) {
                                        FSDK.SaveImageToFile(RotatedImage, baseDir + "/" + fileName);
                                    }

                                    // ModoFacial "1" selects live mode; any other value, or a
                                    // missing Pedestre, goes straight to normal mode.
                                    if (pedestre != null && pedestre.getModoFacial() != null && pedestre.getModoFacial().equals("1")) {
                                        // modo vivo
                                        gCodPed = names[0];

                                    } else {
                                        // modo normal

                                        executaModoNormal();
                                    }

                                } catch (Exception ee) {
                                    // A failure here only shows a toast; mStopping stays 0, so the
                                    // following frames run recognition again.
                                    mActivity.runOnUiThread(() -> ((FacialActivity) mActivity).exibeToast("Ocorreu uma falha ao tentar salvar a face em disco!\n\nPor favor, tente novamente e caso o problema persista contate o administrador de sua empresa.", mContext));

                                    app.myPrintLog("minha", this.getClass().getSimpleName(), "Pedestre", ee.getMessage(), true, mContext, false);
                                }
                            } catch (Exception e) {
                                app.myPrintLog("minha", this.getClass().getSimpleName(), "localFoto", e.getMessage(), true, mContext, false);
                            }
                        });
                    }

                    FSDK.FreeImage(RotatedImage);

                    super.onDraw(canvas);

                    return;
                }
            }
        } else
            FSDK.FreeImage(RotatedImage);

        super.onDraw(canvas);
    }

    /**
     * True when the face box lies outside a band around a target area. Its left and top must lie
     * between oX1/oY1 and tamanhoRosto*ratio beyond them, and its right edge between oX2 minus
     * that margin and oX2. With oX1=100, tamanhoRosto=40 and ratio 1.5, x1 must be within
     * 100..160.
     */
    private boolean foraDaArea(int oX1, int oY1, int oX2, int tamanhoRosto, float ratio){
        return mFacePositions[0].x1 < oX1 ||
           mFacePositions[0].y1 < oY1 ||
           mFacePositions[0].x2 > oX2 ||
           mFacePositions[0].x1 > oX1+(tamanhoRosto*ratio) ||
           mFacePositions[0].y1 > oY1+(tamanhoRosto*ratio) ||
           mFacePositions[0].x2 < oX2-(tamanhoRosto*ratio);
    }

    /**
     * Normal mode ends right after recognition: mStopping makes later frames skip analysis before
     * the activity is called.
     */
    private void executaModoNormal(){
        mStopping = 1;

        Log.d("minha", "  [ProcessImageAndDrawResults] > mRealizandoAcesso > PARANDO CAPTURA DA FACE #2 ...");

        ((FacialActivity) mActivity).chamaIntentMrcComplentar();
    }

    /**
     * Live-mode smile check for one frame; it frees rotatedImage on every return path. The first
     * call after a reset only creates confidenceSmile and returns 0. Later calls read the Smile
     * confidence from the Expression attribute, and a value of 0.85 or more stops processing,
     * calls the activity and resets confidenceSmile. Returns the percentage, or -1 after
     * finalizaComFalha.
     */
    private int executaModoVivo(long[] IDs, FSDK.HImage rotatedImage){
        int porcentagem;
        String[] attr = new String[1];

        try {
            int fsdk_ok = FSDK.GetTrackerFacialAttribute(app.mTracker_FSDK, 0, IDs[0], "Expression", attr, 1024);
            if (fsdk_ok != FSDK.FSDKE_OK) {
                Log.d("minha", "  [ProcessImageAndDrawResults] > executaModoVivo > GetTrackerFacialAttribute :: " + fsdk_ok);

                FSDK.FreeImage(rotatedImage);

                finalizaComFalha("Desculpe! Ocorreu uma falha ao tentar executar o modo vivo. [" + fsdk_ok + "]");

                return -1;
            }
        }catch (Exception e){
            Log.d("minha", "  [ProcessImageAndDrawResults] > executaModoVivo > GetTrackerFacialAttribute > T/C :: " + e.getMessage());

            FSDK.FreeImage(rotatedImage);

            finalizaComFalha("Desculpe! Ocorreu uma falha ao tentar executar o modo vivo.\n\n" + e.getMessage());

            return -1;
        }

        if (confidenceSmile == null) {
            Log.d("minha", "  [ProcessImageAndDrawResults] > confidenceSmile == null...");

            confidenceSmile = new float[1];

            confidenceSmile[0] = 0.0f;

            FSDK.FreeImage(rotatedImage);

            return 0;
        }

        FSDK.GetValueConfidence(attr[0], "Smile", confidenceSmile);

        // Truncates, so 0.873 gives 87 and passes, while 0.849 gives 84 and does not.
        porcentagem = (int) (confidenceSmile[0] * 100);
        if (porcentagem >= 85){
            Log.d("minha", "  [ProcessImageAndDrawResults] > AEEEEE SORRIU :) " + porcentagem + "%");

            mStopping = 1;
            ((FacialActivity) mActivity).chamaIntentMrcComplentar();

            // libero a memória
            FSDK.FreeImage(rotatedImage);
            confidenceSmile = null;

            return porcentagem;

        }else
            Log.d("minha", "  [ProcessImageAndDrawResults] > AGUARDANDO O SORRISÃO :) " + porcentagem + "%");

        // libero a memória também enquanto aguarda o sorriso
        FSDK.FreeImage(rotatedImage);

        return porcentagem;
    }

    /**
     * Stops frame processing, then shows the message and finishes the activity on the UI thread;
     * callers still free their own image and return.
     */
    private void finalizaComFalha(String msg){
        mStopping = 1;

        mActivity.runOnUiThread(()-> {
            ((FacialActivity) mActivity).exibeToast(msg, mContext);

            mActivity.finish();
        });
    }

    /**
     * Converts a YUV 4:2:0 semi-planar frame to packed RGB, 3 bytes per pixel. The first
     * width*height bytes are luma, followed by interleaved chroma pairs read V first, then U, with
     * one pair per 2x2 pixel block.
     */
    public static void decodeYUV420SP(byte[] rgba, byte[] yuv420sp, int width, int height) {
        final int frameSize = width * height;
        int r, g, b, y1192, y, i, u, v;
        int rgb_index = 0;

        int y_index = 0;

        try {
            for(int j = 0; j < height; j++) {
                // Rows j and j+1 share one chroma row: for width 640, rows 0 and 1 read from
                // offset frameSize, and rows 2 and 3 from frameSize+640.
                int  vu = frameSize + (j >> 1) * width;
                u = 0;
                v = 0;
                for(i = 0; i < width; i++, y_index++){
                    y = (0xff & (( yuv420sp[y_index])))-16;
                    // Luma values below 16 become 0 after the offset is removed.
                    if (y < 0) y = 0;

                    // a cada 2 pixels lê um novo par V/U
                    if ((i & 1) == 0) {
                        v = (0xff & (yuv420sp[vu++])) - 128;
                        u = (0xff & (yuv420sp[vu++])) - 128;
                    }

                    y1192 = 1192 * y;
                    r  = (y1192 + 1634 * v);
                    g  = (y1192 - 833 * v - 400 * u);
                    b  = (y1192 + 2066 * u);

                    // Clamping to 0..262143 keeps each channel within 0..255 after the >>10 shift
                    // below.
                    if (r < 0) r = 0; else if (r > 262143) r = 262143;
                    if (g < 0) g = 0; else if (g > 262143) g = 262143;
                    if (b < 0) b = 0; else if (b > 262143) b = 262143;

                    rgba[rgb_index++] = (byte) ((r >> 10) & 0xff);
                    rgba[rgb_index++] = (byte) ((g >> 10) & 0xff);
                    rgba[rgb_index++] = (byte) ((b >> 10) & 0xff);
                }
            }
        }catch (Exception e){
            // An input or output buffer shorter than the sizes imply ends the conversion with a
            // logged index error, and the output written so far stays.
            Log.d("minha", "decodeYUV420SP :: " + e.getMessage());
        }
    }
}
