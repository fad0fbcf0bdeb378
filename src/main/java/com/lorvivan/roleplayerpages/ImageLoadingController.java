/*
 * Loads a bitmap into an ImageView on a background AsyncTask from one of four sources: a byte
 * array, a database blob query, an encoded string or a URL. Each task decodes off the main thread
 * and returns null on missing data, decode errors or OutOfMemoryError. Its onPostExecute then
 * calls showBitmap for a result, or applyLoadingState, which shows the placeholder and label. A
 * flag list sets how the image looks: 1 dims the placeholder with alpha, 4 fades the bitmap in,
 * and 2 or 3 swap the border width between the placeholder and loaded states. The load methods
 * only add flags, so they pile up across loads until removeFlags is called. cancelLoad stops the
 * last task before a reuse.
 */
package com.lorvivan.roleplayerpages;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class ImageLoadingController {

    private CharacterDatabase database;
    private Drawable placeholder;
    private ImageView imageView;
    /**
     * Holds Integer flags, and the same value can appear more than once; contains checks only
     * whether a value is present at least once.
     */
    private ArrayList flags = new ArrayList();
    /**
     * Keeps only the most recent task, so cancelLoad cannot reach tasks started earlier.
     */
    private AsyncTask loadTask = null;
    /**
     * Applied to the view while the placeholder is shown under flag 1; showBitmap sets it back to
     * 1.0.
     */
    private float alpha;
    private TextView label;
    private String labelText;
    /**
     * loadState is never read or written outside this declaration.
     */
    private int borderWidth = 1, loadState = 0;
    public ImageLoadingController(ImageView iv, Drawable placeholder, float alpha) {
        imageView = iv;
        this.placeholder = placeholder;
        this.alpha = alpha;
    }

    /**
     * Lets ImageFromDbTask read the database that loadFromDatabase stored just before it started
     * the task.
     */
    static CharacterDatabase getDatabase(ImageLoadingController controller) {
        return controller.database;
    }

    static void onLoadEmpty(ImageLoadingController controller) {
        controller.applyLoadingState();
    }

    static void onBitmapLoaded(ImageLoadingController controller, Bitmap b) {
        controller.showBitmap(b);
    }



    /**
     * Runs only when a load ends without a bitmap. Starting a load changes nothing, so the
     * previous image stays until the task finishes.
     */
    private void applyLoadingState() {
        if (placeholder != null) {
            imageView.setImageDrawable(placeholder);
        }
        setLabelVisible(true);
        if (flags.contains(1)) {
            imageView.setAlpha(alpha);
        }
        // Flags 2 and 3 cast the view to LoadingCircleImageView, so they must only be set on such
        // views. Flag 2 wins when both are present.
        if (flags.contains(2)) {
            ((LoadingCircleImageView) imageView).setBorderWidth(0);
        } else if (flags.contains(3)) {
            ((LoadingCircleImageView) imageView).setBorderWidth(borderWidth);
        }
    }

    /**
     * Does nothing when no label was set. A null label text is shown as an empty string.
     */
    private void setLabelVisible(boolean enabled) {
        if (label == null) {
            return;
        }
        if (!enabled) {
            label.setVisibility(View.GONE);
        } else {
            label.setVisibility(View.VISIBLE);
            if (labelText == null) {
                labelText = "";
            }
            label.setText(labelText);
        }
    }

    public void loadFromByteArray(byte[] ba, MarkerInterface l, int... options) {
        addFlags(options);
        loadTask = new ImageFromByteArrayTask().execute(ba);
    }

    /**
     * The database is stored in a field before the task starts, because the task reads it from the
     * outer instance in the background.
     */
    public void loadFromDatabase(String query, CharacterDatabase db, MarkerInterface l, int... options) {
        database = db;
        addFlags(options);
        loadTask = new ImageFromDbTask().execute(query);
    }

    public void loadFromEncodedString(String code, MarkerInterface l, int... options) {
        addFlags(options);
        loadTask = new ImageFromEncodedStringTask().execute(code);
    }

    public void loadFromUrl(String url, MarkerInterface l, int... options) {
        addFlags(options);
        loadTask = new ImageFromUrlTask().execute(url);
    }

    /**
     * Reverses the flag 1 and flag 2/3 placeholder settings, optionally plays the fade, sets the
     * bitmap and then hides the label.
     */
    private void showBitmap(Bitmap bitmap) {
        if (flags.contains(1)) {
            imageView.setAlpha(1.0f);
        }
        if (flags.contains(4)) {
            Utils.animateView(imageView.getContext(), imageView, R.anim.enter_alpha_long);
        }
        if (flags.contains(2)) {
            ((LoadingCircleImageView) imageView).setBorderWidth(borderWidth);
        } else if (flags.contains(3)) {
            ((LoadingCircleImageView) imageView).setBorderWidth(0);
        }
        imageView.setImageBitmap(bitmap);
        setLabelVisible(false);
    }

    /**
     * Appends values without removing duplicates; each call to a load method appends its options
     * again.
     */
    public void addFlags(int... flags2) {
        for (int num : flags2) {
            flags.add(num);
        }
    }

    /**
     * Cancels with interruption. A cancelled AsyncTask skips onPostExecute, so a stale result
     * cannot overwrite a newer image.
     */
    public void cancelLoad() {
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void loadFromByteArray(byte[] ba, int... options) {
        loadFromByteArray(ba, (MarkerInterface) null, options);
    }

    public void loadFromDatabase(String query, CharacterDatabase db, int... options) {
        loadFromDatabase(query, db, (MarkerInterface) null, options);
    }

    public void loadFromEncodedString(String code, int... options) {
        loadFromEncodedString(code, (MarkerInterface) null, options);
    }

    public void loadFromUrl(String url, int... options) {
        loadFromUrl(url, (MarkerInterface) null, options);
    }

    /**
     * Removes one entry per value listed, so a flag added twice stays until it has been removed
     * twice.
     */
    public void removeFlags(int... flags2) {
        for (int num : flags2) {
            flags.remove(Integer.valueOf(num));
        }
    }

    public void setBorderWidth2(int width) {
        borderWidth = width;
    }

    public void setPlaceholder(Drawable drawable) {
        placeholder = drawable;
    }

    public void setLabel(TextView v, String text) {
        label = v;
        labelText = text;
    }

    private class ImageFromDbTask extends AsyncTask<String, Void, Bitmap> {

        protected Bitmap doInBackground(String... params) {
            // A null blob skips decoding and returns null, which shows the placeholder.
            byte[] photo = ImageLoadingController.getDatabase(ImageLoadingController.this).queryBlob(params[0]);
            if (photo != null) {
                String err = "LoadingImageView AsyncCaricaImmagineDaDB errore OutOfMemory";
                try {
                    // decodeByteArray returns null for bytes it cannot decode, which also leads to
                    // the placeholder.
                    return BitmapFactory.decodeByteArray(photo, 0, photo.length);
                } catch (OutOfMemoryError e) {
                } catch (Exception e2) {
                    // An OutOfMemoryError keeps the default message; any other exception replaces
                    // it with its own message. Both cases log and return null.
                    err = "LoadingImageView AsyncCaricaImmagineDaDB errore: " + e2.getMessage();
                }
                Utils.logDebug(err);
                return null;
            }
            return null;
        }

        protected void onPreExecute() {
        }

        protected void onProgressUpdate(Void... progress) {
        }

        /**
         * Runs on the main thread, so these view updates are allowed here.
         */
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                ImageLoadingController.onBitmapLoaded(ImageLoadingController.this, result);
            } else {
                ImageLoadingController.onLoadEmpty(ImageLoadingController.this);
            }
        }
    }

    private class ImageFromEncodedStringTask extends AsyncTask<String, Void, Bitmap> {

        protected Bitmap doInBackground(String... params) {
            // The second argument is passed through to Utils.base64Decode; a null result skips
            // decoding.
            byte[] photo = Utils.base64Decode(params[0], false);
            if (photo != null) {
                String err = "LoadingImageView AsyncCaricaImmagineDaEncodedByteString errore OutOfMemory";
                try {
                    return BitmapFactory.decodeByteArray(photo, 0, photo.length);
                } catch (OutOfMemoryError e) {
                } catch (Exception e2) {
                    err = "LoadingImageView AsyncCaricaImmagineDaEncodedByteString errore: " + e2.getMessage();
                }
                Utils.logDebug(err);
                return null;
            }
            return null;
        }

        protected void onPreExecute() {
        }

        protected void onProgressUpdate(Void... progress) {
        }

        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                ImageLoadingController.onBitmapLoaded(ImageLoadingController.this, result);
            } else {
                ImageLoadingController.onLoadEmpty(ImageLoadingController.this);
            }
        }
    }

    private class ImageFromByteArrayTask extends AsyncTask<byte[], Void, Bitmap> {

        protected Bitmap doInBackground(byte[]... params) {
            byte[] photo = params[0];
            if (photo != null) {
                String err = "LoadingImageView AsyncCaricaImmagineDaByteArray errore OutOfMemory";
                try {
                    return BitmapFactory.decodeByteArray(photo, 0, photo.length);
                } catch (OutOfMemoryError e) {
                } catch (Exception e2) {
                    err = "LoadingImageView AsyncCaricaImmagineDaByteArray errore: " + e2.getMessage();
                }
                Utils.logDebug(err);
                return null;
            }
            return null;
        }

        protected void onPreExecute() {
        }

        protected void onProgressUpdate(Void... progress) {
        }

        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                ImageLoadingController.onBitmapLoaded(ImageLoadingController.this, result);
            } else {
                ImageLoadingController.onLoadEmpty(ImageLoadingController.this);
            }
        }
    }

    private class ImageFromUrlTask extends AsyncTask<String, Void, Bitmap> {

        protected Bitmap doInBackground(String... params) {
            if (params[0] != null) {
                String err = "LoadingImageView AsyncCaricaImmagineDaURL errore OutOfMemory";
                try {
                    // The address passed to URL comes from ServerAddress.of applied to the given
                    // string.
                    InputStream in = new URL(ServerAddress.of(params[0])).openStream();
                    try {
                        return BitmapFactory.decodeStream(in);
                    } finally {
                        // The stream is closed in finally, so it is released even when decoding
                        // throws.
                        in.close();
                    }
                } catch (OutOfMemoryError e) {
                } catch (Exception e2) {
                    err = "LoadingImageView AsyncCaricaImmagineDaURL errore: " + e2.getMessage();
                }
                Utils.logDebug(err);
                return null;
            }
            return null;
        }

        protected void onPreExecute() {
        }

        protected void onProgressUpdate(Void... progress) {
        }

        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                ImageLoadingController.onBitmapLoaded(ImageLoadingController.this, result);
            } else {
                ImageLoadingController.onLoadEmpty(ImageLoadingController.this);
            }
        }
    }
}
