/*
 * Downloads pedestrian face images and photos over OkHttp from the server address held in the
 * app's shared preferences, and stores them as JPEG files in the app's external Pictures
 * directory. Face images go through saveBitmapFace, which writes the file and then enrolls it in
 * the Luxand FaceSDK tracker kept on the shared MyApplication instance, naming the detected ID
 * with the pedestrian code parsed from the file name and recording the change through PedestreDAO.
 * A 404 for a face reverses this: the local file is deleted and, when the pedestrian's other face
 * file is also gone, the tracker ID is purged and tracker memory is saved to disk. The tracker is
 * loaded from disk or created on the first save that finds none. Photos use the separate
 * downloadBitmap and saveBitmap path, and apagaFotos empties a directory.
 */
package br.com.cyrivel.ipontomobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import br.com.cyrivel.ipontomobile.dao.PedestreDAO;
import br.com.cyrivel.ipontomobile.syncronize.Sincroniza;

import com.luxand.FSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadImagens {

    /**
     * Shared singleton whose mTracker_FSDK, templatePath_FSDK and carregouTracker_FSDK fields
     * carry the tracker state between downloadFace and saveBitmapFace; it also supplies the server
     * address, the timeout and logging.
     */
    private static final MyApplication app = MyApplication.getInstance();

    /**
     * Fetches one face by file name and either saves it on success or removes it locally on a 404;
     * other status codes only close the response. Failures are logged, never thrown.
     */
    public static void downloadFace(String nome_face, int width, int height, Context context, Sincroniza s) {

        InputStream is = null;

        // With prefix P, access key "AbC" and name "f1_123.jpg" the URL is P +
        // "server/faces/abc/f1_123.jpg"; the key is lower-cased, so its stored case does not
        // change the path.
        String url                  = app.getIP(context.getSharedPreferences("sharedPreferences_ipontomobile", Context.MODE_PRIVATE)) + "server/faces/" +
                Objects.requireNonNull(context.getSharedPreferences("sharedPreferences_ipontomobile", Context.MODE_PRIVATE).getString("ChaveAcesso", "")).toLowerCase() + "/" + nome_face;

        try {

            OkHttpClient okHttpClient;

            try {
                // Client construction is delegated to Sincroniza, with the app timeout passed for
                // both arguments; if it throws, nothing is downloaded.
                okHttpClient = s.createMyClient(app.getTimeout(), app.getTimeout());
            } catch (Exception e) {
                app.myPrintLog("minha", "DownloadImagens", "downloadFace > createMyClient", e.getMessage(), true, context, false);
                return;
            }

            Request request = new Request.Builder().url(url).build();

            Response response = okHttpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                ResponseBody responseBody = response.body();
                is = responseBody.byteStream();

                // decodeStream returns null when the body is not an image; that null then fails in
                // scaling or in saveBitmapFace and ends in a catch that logs it.
                Bitmap bitmap = BitmapFactory.decodeStream(is);

                // Scales to the requested size only when both dimensions are positive, otherwise
                // the decoded size is kept; saveBitmapFace still caps the width at 300 in either
                // case.
                if (width > 0 && height > 0) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    saveBitmapFace(bitmap, nome_face, context, s);
                } else {
                    saveBitmapFace(bitmap, nome_face, context, s);
                }
            } else {
                response.close();
                if (response.code() == 404) {

                    app.myPrintLog("minha", "DownloadImagens", "downloadFace > 404", nome_face + " não encontrada no servidor!", true, context, false);

                    try {

                        File file_to_remove;
                        File file_other_face;
                        String codPedestre;

                        String minhaPasta = String.valueOf(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                        String aux = nome_face.replace(".","@");
                        // For "f1_123.jpg": aux is "f1_123@jpg", the part before "_" is "f1" so
                        // face_prefix is "1", and codPedestre is "123". A name without "_" throws
                        // here and is logged by the catch below.
                        String face_prefix = String.valueOf(aux.split("_")[0].charAt(1));
                        codPedestre = aux.split("_")[1].split("@")[0];

                        file_to_remove = new File(minhaPasta, nome_face);

                        // With no local file there is nothing to purge or delete, and the flow
                        // goes straight to the DAO update.
                        if (file_to_remove.exists()) {

                            // A pedestrian can have an f1_ and an f2_ face; the sibling path is
                            // always built with a .jpg extension, whatever extension nome_face
                            // has.
                            if (nome_face.startsWith("f1_"))  file_other_face = new File(minhaPasta + "/f2_" + codPedestre + ".jpg");
                            else                                            file_other_face = new File(minhaPasta + "/f1_" + codPedestre + ".jpg");

                            if (!file_other_face.exists()) { // SE NÃO EXISTE A FACE TEMOS Q REMOVER DO TRACKER TB

                                // The face being removed is fed back to the tracker so that it
                                // reports the ID it assigned to that face.
                                FSDK.HImage fsdkimage = new FSDK.HImage();
                                FSDK.CreateEmptyImage(fsdkimage);
                                FSDK.LoadImageFromFile(fsdkimage, file_to_remove.getAbsolutePath());

                                final long[] IDs = new long[1];
                                final long[] face_count = new long[1];
                                long t0;

                                try {
                                    int tentativas = 0;
                                    // Up to six FeedFrame attempts, stopping as soon as a face is
                                    // reported; each attempt's duration is logged with the face
                                    // digit.
                                    do {
                                        t0 = System.currentTimeMillis();
                                        FSDK.FeedFrame(app.mTracker_FSDK, 0, fsdkimage, face_count, IDs);
                                        tentativas++;
                                        app.myPrintLog("minha", "DownloadImagens", "downloadFace > 404", face_prefix + ") FeedFrame Exclusão: " + String.format("%.3f segs", (System.currentTimeMillis() - t0) / 1000.0) + " - " + nome_face, true, context, false);
                                    } while (tentativas < 6 && face_count[0] == 0);
                                    FSDK.FreeImage(fsdkimage);

                                    // Purging happens only for exactly one face; zero or several
                                    // faces return without deleting the file or updating the DAO.
                                    if (face_count[0] == 1) {
                                        Lock lock = new ReentrantLock();
                                        lock.lock();
                                        FSDK.LockID(app.mTracker_FSDK, IDs[0]);
                                        FSDK.PurgeID(app.mTracker_FSDK, IDs[0]);
                                        FSDK.UnlockID(app.mTracker_FSDK, IDs[0]);
                                        lock.unlock();
                                        app.myPrintLog("minha", "DownloadImagens", "downloadFace > 404", "ID: " + IDs[0] + " excluído do TRACKER!", true, context, false);

                                        // Persists tracker memory to the template file so the
                                        // purge also holds after a restart; on failure the method
                                        // returns before the image is deleted and before the DAO
                                        // update.
                                        int save = FSDK.SaveTrackerMemoryToFile(app.mTracker_FSDK, app.templatePath_FSDK);

                                        if (save != FSDK.FSDKE_OK) {
                                            app.myPrintLog("minha", "DownloadImagens", "downloadFace > 404", "FALHA 'SaveTrackerMemoryToFile' [" + save + "]", true, context, false);
                                            return;
                                        }

                                    } else {
                                        app.myPrintLog("minha", "DownloadImagens", "downloadFace > 404", "face_count[0] == 0", true, context, false);
                                        return;
                                    }
                                } catch (Exception e) {
                                    app.myPrintLog("minha", "DownloadImagens", "downloadFace > 404", e.getMessage(), true, context, false);
                                    FSDK.FreeImage(fsdkimage);
                                    return;
                                }
                            }

                            // Reached after a successful purge, or directly when the other face
                            // still exists, in which case the tracker ID is kept and only this
                            // image file goes.
                            if (file_to_remove.delete()) {
                                app.myPrintLog("minha", "DownloadImagens", "downloadFace > 404", nome_face + " deletada no dispositivo!", true, context, false);
                            }
                        }

                        PedestreDAO pedestreDAO = new PedestreDAO(context);
                        // Any name not starting with "f1_" counts as FACE2.
                        String tableHORAREGISTRO = "FACE1";
                        if (!nome_face.startsWith("f1_"))  tableHORAREGISTRO = "FACE2";
                        pedestreDAO.atualizaDataDaFace(tableHORAREGISTRO);

                    } catch (Exception e) {
                        app.myPrintLog("minha",
                                "DownloadImagens",
                                "downloadFace > 404",
                                nome_face + " - " +e.getMessage(),
                                true,
                                context,
                                false);
                    }
                }
            }

            if (is != null) {
                is.close();
            }

        } catch (Exception e) {
            app.myPrintLog("minha", "DownloadImagens", "downloadFace > 404", e.getMessage(), true, context, false);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) { /* Ignore */ }
            }
        }
    }

    /**
     * Deletes imgFile only when no non-empty file was there before the save, so a failed
     * enrollment of a new face leaves no file, while a file that already existed stays on disk.
     */
    private static void verificaSeExistiaFaceAntes(File imgFile, boolean existe) {
        if (!existe) {
            if (imgFile.delete()) {
                String msg = imgFile.getName() + " Deletado do disco!";
                Log.i("minha", msg);
            }
        }
    }

    /**
     * Writes the bitmap as JPEG under nome_face, makes sure a tracker exists, then feeds the
     * written file to it and names the detected ID after the pedestrian code. The file is written
     * before any tracker work, so failure paths call verificaSeExistiaFaceAntes to remove it again
     * when it is new.
     */
    public static void saveBitmapFace(Bitmap bitmap, String nome_face, Context context, Sincroniza s) {

        FileOutputStream fos = null;

        int error;

        File file = null;
        boolean existeNoDevice = true;
        long t0;
        String codPedestre = null;

        try {
            String minhaPasta = String.valueOf(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            // getExternalFilesDir returns null when external storage is unavailable, and
            // String.valueOf turns that into the text "null", which is checked here.
            if (minhaPasta.equals("null"))  return;

            file = new File(minhaPasta, nome_face);

            // Recorded before the file is overwritten; an empty file counts as absent.
            if (!file.exists() || file.length() == 0) {
                existeNoDevice = false;
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // Caps width at 300 while keeping the aspect ratio: 600x800 becomes 300x400. Narrower
            // images are rescaled to their own size.
            if (bitmap.getWidth() > 300) {
                width = 300;
                height = (int) (bitmap.getHeight() * (300.0 / bitmap.getWidth()));
            }

            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            fos = new FileOutputStream(file);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            // Closed here so the file is complete before LoadImageFromFile reads it below.
            fos.close();

            // Sem tracker carregado: tenta ler do disco ou cria um novo
            if (!app.carregouTracker_FSDK || app.mTracker_FSDK == null) {
                app.mTracker_FSDK = new FSDK.HTracker();
                app.templatePath_FSDK = context.getApplicationInfo().dataDir + "/iPM.dat";

                // Only an FSDKE_OK result counts as loaded; any other code falls through to
                // creating a fresh tracker.
                error = FSDK.LoadTrackerMemoryFromFile(app.mTracker_FSDK, app.templatePath_FSDK);
                app.carregouTracker_FSDK = error == FSDK.FSDKE_OK;

                if (!app.carregouTracker_FSDK) {
                    app.myPrintLog("minha", "DownloadImagens", "saveBitmapFace", "Falha ao CARREGAR Tracker [" + error + "]", true, context, false);
                    // The same HTracker object is cleared and freed before CreateTracker reuses
                    // it.
                    FSDK.ClearTracker(app.mTracker_FSDK);
                    FSDK.FreeTracker(app.mTracker_FSDK);

                    error = FSDK.CreateTracker(app.mTracker_FSDK);
                    if (error != FSDK.FSDKE_OK) {
                        app.myPrintLog("minha", "DownloadImagens", "saveBitmapFace", "#1 Falha ao CRIAR Tracker [" + error + "]", true, context, false);
                        try {
                            // One retry after a one-second pause; a second failure leaves
                            // carregouTracker_FSDK false, so the next save tries again from the
                            // start.
                            Thread.sleep(1000);
                        } catch (Exception e) { /* Ignore */ }

                        error = FSDK.CreateTracker(app.mTracker_FSDK);
                        if (error != FSDK.FSDKE_OK) {
                            app.myPrintLog("minha", "DownloadImagens", "saveBitmapFace", "#2 Falha ao CRIAR Tracker [" + error + "]", true, context, false);
                            app.carregouTracker_FSDK = false;
                            return;
                        }
                    }

                    app.myPrintLog("minha", "DownloadImagens", "saveBitmapFace", "Criou 'mTracker_FSDK'", true, context, false);
                    app.carregouTracker_FSDK = true;
                    // Only a newly created tracker has resetTrackerParameters applied; a tracker
                    // loaded from file keeps its saved state.
                    s.resetTrackerParameters(0);
                }
            }

            if (app.carregouTracker_FSDK) {

                try {
                    FSDK.HImage img = new FSDK.HImage();
                    FSDK.CreateEmptyImage(img);

                    error = FSDK.LoadImageFromFile(img, file.getAbsolutePath());

                    // An image the SDK cannot load is freed and, if it was new, deleted from disk.
                    if (error != FSDK.FSDKE_OK) {
                        String msg = "No LoadImageFromFile [" + error + "] :: " + nome_face;
                        app.myPrintLog("minha", "DownloadImagens", "saveBitmapFace", msg, true, context, true);
                        verificaSeExistiaFaceAntes(file, existeNoDevice);
                        FSDK.FreeImage(img);
                        return;
                    } else {

                        int i = 1;
                        final long[] face_count = new long[1];

                        final long[] IDs = new long[1];

                        try {
                            // Até 5 tentativas para o tracker detectar a face
                            do {
                                t0 = System.currentTimeMillis();

                                try {
                                    error = FSDK.FeedFrame(app.mTracker_FSDK, 0, img, face_count, IDs);
                                    if (error != FSDK.FSDKE_OK) {
                                        Log.d("minha", "Fail FeedFrame [" + error + "]");
                                    }
                                } catch (Exception e) {
                                    Log.d("minha", "Crash FeedFrame :: " + e.getLocalizedMessage());
                                }

                                // Only the first attempt passes true as the last logging argument.
                                app.myPrintLog("minha", "DownloadImagens", "saveBitmapFace", i + ") FeedFrame: " + String.format("%.3f segs", (System.currentTimeMillis() - t0) / 1000.0) + " - " + nome_face, true, context, i == 1);
                                i++;

                            } while (face_count[0] == 0 && i < 6);

                            if (face_count[0] > 0) {

                                // For "f2_45.jpg": "f2_45@jpg" is cut at "@" to "f2_45", then
                                // split at "_" giving "45".
                                codPedestre = nome_face.replace(".", "@").split("@")[0].split("_")[1];
                                Lock lock = new ReentrantLock();
                                lock.lock();
                                FSDK.LockID(app.mTracker_FSDK, IDs[0]);
                                FSDK.SetName(app.mTracker_FSDK, IDs[0], codPedestre);

                                // An empty code purges the ID that was just named instead of
                                // keeping it, and a new file is deleted.
                                if (codPedestre == null || codPedestre.isEmpty()) {
                                    app.myPrintLog("minha", "DownloadImagens", "saveBitmapFace", "PurgeID - " + nome_face, true, context, false);
                                    FSDK.PurgeID(app.mTracker_FSDK, IDs[0]);
                                    verificaSeExistiaFaceAntes(file, existeNoDevice);
                                    return;
                                }

                                FSDK.UnlockID(app.mTracker_FSDK, IDs[0]);
                                lock.unlock();
                                app.myPrintLog("minha", "DownloadImagens", "saveBitmapFace", "FSDK.SetName -> ID: " + IDs[0] + "   CODPEDESTRE: " + codPedestre, true, context, false);

                                // ATUALIZA O HORAREGISTRO DA FACE NO APLICATIVO PARA SABER
                                // QUE O FACESDK#1 JÁ RECONHECEU A(S) FACE(S) DO SERVIDOR

                                PedestreDAO pedestreDAO = new PedestreDAO(context);
                                // Records which face column was updated, so the app knows the
                                // tracker already holds this face from the server.
                                String tableHORAREGISTRO = "FACE1";

                                if (!nome_face.startsWith("f1_"))  {
                                    tableHORAREGISTRO = "FACE2";
                                }
                                pedestreDAO.atualizaDataDaFace(tableHORAREGISTRO);
                            } else {
                                // No face after all attempts: a new file is deleted.
                                verificaSeExistiaFaceAntes(file, existeNoDevice);
                            }
                        } catch (Exception e) {
                            app.myPrintLog("minha", "DownloadImagens", "saveBitmapFace", e.getMessage(), true, context, false);
                            verificaSeExistiaFaceAntes(file, existeNoDevice);
                        }

                        // The image handle is freed on every path that reaches here, including
                        // after FeedFrame errors caught above.
                        FSDK.FreeImage(img);
                        return;
                    }
                } catch (Exception e) {
                    app.myPrintLog("minha", "DownloadImagens", "saveBitmapFace > app.mTracker_FSDK", nome_face + " - " + e.getMessage(), true, context, false);
                }
            } else {
                app.myPrintLog("minha", "DownloadImagens", "saveBitmapFace > app.mTracker_FSDK", "NÃO app.carregouTracker_FSDK", true, context, false);
                verificaSeExistiaFaceAntes(file, existeNoDevice);
            }

        } catch (Exception e) {
            app.myPrintLog("minha", "DownloadImagens", "saveBitmapFace", e.getMessage(), true, context, false);
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) { /* Ignore */ }
            }
        }
    }

    /**
     * Fetches a pedestrian photo from server/imagens, scales it to exactly width x height and
     * saves it through saveBitmap. Unlike downloadFace, the size is not checked:
     * createScaledBitmap throws for a non-positive width or height, which ends in the catch below.
     */
    public static void downloadBitmap(String pedestre, int width, int height, Sincroniza s) throws IOException {

        InputStream is = null;
        String url = app.getIP(s.sp) + "server/imagens/" + pedestre;

        try {

            OkHttpClient okHttpClient;

            try {
                okHttpClient = s.createMyClient(app.getTimeout(), app.getTimeout());
            } catch (Exception e) {
                app.myPrintLog("minha", "DownloadImagens", "downloadBitmap > createMyClient", e.getMessage(), true, s.mContext, false);
                return;
            }

            Request request = new Request.Builder().url(url).build();

            Response response = okHttpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                ResponseBody responseBody = response.body();
                is = responseBody.byteStream();

                Bitmap bitmap = BitmapFactory.decodeStream(is);

                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

                saveBitmap(bitmap, url, s.mContext);
            }
            // Closed for success and failure statuses alike; a non-success status is otherwise
            // silent.
            response.close();
            if (is != null) {
                is.close();
            }

        } catch (Exception e) {
            // Any failure, including a network failure or a photo that does not decode, is logged
            // as a photo missing on the server.
            app.myPrintLog("minha", "DownloadImagens", "downloadBitmap > createMyClient", "Foto não encontrada no servidor!", true, s.mContext, false);
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Stores the path under FotoPedestre before the file is written, so the preference can point
     * to a file whose write then fails.
     */
    private static void saveBitmap(Bitmap bitmap, String url, Context context) {
        final SharedPreferences sp = context.getSharedPreferences("sharedPreferences_ipontomobile", Context.MODE_PRIVATE);

        try {
            String minhaPasta = String.valueOf(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            if (minhaPasta.equals("null"))  return;

            String nomeFoto = url.split("/")[6];

            app.myPrintLog("minha", "DownloadImagens", "saveBitmap", "Nome Foto: " + nomeFoto, true, context, false);

            File mainFile = new File(minhaPasta, nomeFoto);

            SharedPreferences.Editor ed = sp.edit();
            ed.putString("FotoPedestre", minhaPasta + "/" + nomeFoto);
            // commit writes synchronously, so the path is stored before the file is opened.
            ed.commit();

            FileOutputStream fos = new FileOutputStream(mainFile);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();

        } catch (Exception e) {
            app.myPrintLog("minha", "DownloadImagens", "saveBitmap", e.getMessage(), true, context, false);
        }
    }

    /**
     * Deletes each entry listed directly in minhaPasta and logs only the ones that were deleted;
     * File.delete fails on non-empty subdirectories, which stay without any log. Nothing happens
     * if the path is not a readable directory.
     */
    public static void apagaFotos(Context context, String minhaPasta) {
        File directory = new File(minhaPasta);
        if (directory.isDirectory()) {
            if (directory.canRead()) {
                File[] arquivos = directory.listFiles();
                if (arquivos != null && arquivos.length > 0) {
                    for (File arquivo : arquivos) {
                        if (arquivo.delete()) {
                            app.myPrintLog("minha", "DownloadImagens", "apagaFotos", arquivo.getName(), true, context, false);
                        }
                    }
                }
            }
        }
    }
}
