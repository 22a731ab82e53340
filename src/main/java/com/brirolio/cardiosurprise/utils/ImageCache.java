package com.brirolio.cardiosurprise.utils;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.brirolio.cardiosurprise.CSApplication;
import com.brirolio.cardiosurprise.model.Circuit;
import com.brirolio.cardiosurprise.model.CircuitBundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class ImageCache {

    private static final String TAG = ImageCache.class.getSimpleName();

    /**
     * Index of the picture the next displayImage call will show; each loadImages call resets it to
     * 0.
     */
    private int currentImageIndex = 0;

    /**
     * Null when the last loaded circuit had no image URI; displayImage does nothing in that case.
     */
    private String[] images;

    public ImageCache() {}

    public void loadImages(final Circuit aCircuit) {
        if (TextUtils.isEmpty(aCircuit.getImageUri())) {
            images = null;
            currentImageIndex = 0;
        } else {
            try {
                images = aCircuit.getImageUri().split(";");
            } catch (Exception e) {
            }
            currentImageIndex = 0;
        }
    }

    public void loadImages(final CircuitBundle aBundle) {
        try {
            // Always a one-element array; a null bundle URL gives {null}, which getImage turns
            // into a null Drawable.
            images = new String[]{aBundle.getImageUrl()};
        } catch (Exception e) {
        }
        currentImageIndex = 0;
    }

    public void displayImage(final ImageView aImageView) {
        if (images == null || images.length == 0) {
            return;
        }

        // A null Drawable from getImage clears the view instead of keeping the previous picture.
        aImageView.setImageDrawable(getImage(images[currentImageIndex]));

        // Round-robin: with three images the index goes 0, 1, 2, 0, so each call advances one
        // step.
        if (currentImageIndex == images.length - 1) {
            currentImageIndex = 0;
        } else {
            currentImageIndex++;
        }
    }

    public void loadBundlesPictures(final ArrayList<CircuitBundle> circuitBundles) {
        for (CircuitBundle bundle : circuitBundles) {
            loadBundlePictures(bundle, true);
        }
    }

    /**
     * The flag controls whether every circuit in the bundle also goes through loadCircuitPictures
     * after the bundle's own image.
     */
    public void loadBundlePictures(final CircuitBundle aBundle, final boolean aChcheCircuits) {
        String loadUrl = aBundle.getImageUrl();

        // Only URLs containing "http" are downloaded. If the download or the save fails, the
        // bundle keeps its original URL.
        if (loadUrl!= null && !loadUrl.equals("") && loadUrl.contains("http")) {
            InputStream is = new NetworkUtils().retrieveFile(loadUrl);
            if (is != null) {
                String fileUrl = saveFileToCache(is, loadUrl);
                if (fileUrl != null) {
                    aBundle.setImageUrl(fileUrl);
                }
            }
        }

        if (aChcheCircuits) {
            List<Circuit> circuits = aBundle.getCircuitList();

            for (Circuit circuit : circuits) {
                loadCircuitPictures(circuit);
            }
        }
    }

    public void loadCircuitPictures(final Circuit aCircuit) {

        // Circuits that already have an image URI were handled before and are skipped. Otherwise
        // the photo URLs are downloaded and joined into that URI.
        if (TextUtils.isEmpty(aCircuit.getImageUri())) {
            String[] urls = aCircuit.getPhoto();
            String[] newUrls = new String[urls.length];

            for (int urlNum = 0; urlNum < urls.length; urlNum++) {
                InputStream is;
                String loadUrl;
                // kept as it is unless a download is saved
                newUrls[urlNum] = urls[urlNum];

                // up to three download attempts per picture
                for (int i = 0; i < 3; i++) {
                    loadUrl = urls[urlNum];
                    if (loadUrl.contains("http")) {
                        is = new NetworkUtils().retrieveFile(loadUrl);
                        String fileUrl = is == null ? null : saveFileToCache(is, loadUrl);
                        if (fileUrl != null) {
                            newUrls[urlNum] = fileUrl;
                            break;
                        }
                    }
                }
            }

            // Sets the image URI even when every download failed, so the next call skips this
            // circuit and keeps its original URLs.
            updateCircuitPictures(aCircuit, newUrls);
        }
    }

    private void updateCircuitPictures(Circuit circuit, String[] newLocalUrls) {
        String combinedUrls = combineUrls(newLocalUrls);
        circuit.setImageUri(combinedUrls);
    }

    private String combineUrls(String[] newLocalUrls) {
        String result = "";
        for (int i = 0; i < newLocalUrls.length; i++) {
            if (result.length() > 0) {
                result += ";";
            }
            result += newLocalUrls[i];
        }
        return result;
    }

    private String saveFileToCache(InputStream aInpudStream, String aNetworkUrl) {
        FileOutputStream fos = null;
        String filePath = getFileName(aNetworkUrl);
        String fullFilePath = getFileCachePath() + File.separator + filePath;

        try {
            fos = new FileOutputStream(fullFilePath);

            byte[] buf = new byte[1024];
            int byteRead;

            while ((byteRead = aInpudStream.read(buf)) != -1) {
                fos.write(buf, 0, byteRead);
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.toString());
            return null;
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            return null;
        } finally {
            if (aInpudStream != null) {
                try {
                    aInpudStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return "file://" + fullFilePath;

    }

    private String getFileCachePath() {
        File appFilesDir = CSApplication.getApp().getFilesDir();
        if (!appFilesDir.exists()) {
            appFilesDir.mkdirs();
        }
        return appFilesDir.getAbsolutePath();
    }

    private String getFileName(String aLoadURL) {
        Uri uri = Uri.parse(aLoadURL);
        List<String> segments = uri.getPathSegments();
        return new File(segments.get(segments.size() - 1)).getName();
    }

    public Drawable getImage(final String aUri) {
        if (aUri == null) {
            return null;
        }

        InputStream is = null;
        try {
            if (aUri.contains("file://")) {
                File imageFile = new File(URI.create(aUri));
                is = new FileInputStream(imageFile);
            } else if (!aUri.contains("http://")) {
                is = CSApplication.getApp().getAssets().open(aUri);
            }

            if (is == null) {
                return null;
            }

            // The stream is closed in the finally block once the Drawable has been decoded from
            // it.
            return  Drawable.createFromStream(is, "image.png");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
