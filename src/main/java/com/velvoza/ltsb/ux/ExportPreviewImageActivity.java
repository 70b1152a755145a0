package com.velvoza.ltsb.ux;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.video.CustomImageView;
import com.velvoza.xpmobilesdk.communication.Communicator;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Activity for showing an image from the export file
 *
 */
public class ExportPreviewImageActivity extends AppCompatActivity implements View.OnLayoutChangeListener {
    /**
     * Tag for logging.
     */
    private static final String LOG_TAG = ExportPreviewImageActivity.class.getSimpleName();
    /**
     * Application instance.
     */
    private MainApplication app = null;
    /**
     * Image frame.
     */
    private CustomImageView imageView = null;
    /**
     * Original width of the image.
     */
    protected int imageWidth = 0;
    /**
     * Original height of the image.
     */
    protected int imageHeight = 0;

    /**
     * Initialize the UI and the preview.
     *
     * @param savedInstanceState object containing the saved activity's state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.app = (MainApplication) getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.export_image_preview);
        // Listening on the content root reruns fitToView whenever the content area's size changes,
        // such as on rotation.
        getWindow().findViewById(Window.ID_ANDROID_CONTENT).addOnLayoutChangeListener(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.exportPreview_Title));

        Bundle params = getIntent().getExtras();
        String cameraName = params.getString("CameraName");
        String previewLink = params.getString("PreviewLink");

        TextView titleTextView = (TextView) findViewById(R.id.image_Title);
        if (titleTextView != null)
            titleTextView.setText(cameraName);

        TextView footerTextView = (TextView) findViewById(R.id.image_Time);
        // A missing or zero StartTime leaves the footer text as the layout sets it.
        long time = params.getLong("StartTime", 0);
        if (time != 0 && footerTextView != null) {
            // get the difference to UTC in UTC
            Calendar timeCal = GregorianCalendar.getInstance();
            timeCal.setTimeInMillis(time);
            TimeZone tz = TimeZone.getDefault();
            // Offset of the default zone in force at that instant.
            // Example: 12:00 UTC in a UTC+2 zone gives 7,200,000 ms; the shifted 14:00 is then
            // formatted as UTC and shows local wall time.
            long offset = tz.getOffset(time);
            // the shifted time is formatted in UTC
            tz = TimeZone.getTimeZone("UTC");

            // get the date
            StringBuffer temp = new StringBuffer();
            Date date = new Date(offset + time); // we add the difference to UTC
            // Date uses the device's short date format and time the locale default, both set to
            // UTC so the shift is not applied twice.
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
            dateFormat.setTimeZone(tz);
            temp = dateFormat.format(date, temp, new FieldPosition(0));
            temp.append(" - ");
            DateFormat timeFormat = DateFormat.getTimeInstance();
            timeFormat.setTimeZone(tz);
            timeFormat.format(date, temp, new FieldPosition(0));

            footerTextView.setText(temp.toString());
        }

        imageView = (CustomImageView) findViewById(R.id.imageView1);

        // Stays null for plain sessions or when setup fails; the connection then keeps its default
        // socket factory.
        SSLContext sslContext = null;

        if (app.getSession().isHttps()) {
            try {
                sslContext = SSLContext.getInstance("TLS");
                TrustManager tm = app.getTrustManager();
                // Only the app's trust manager is used; null key managers and random source select
                // the defaults.
                sslContext.init(null, new TrustManager[] {tm}, null);
            } catch(Exception ex) {
                LogHelper.logWarning(LOG_TAG, "Exception while initializing Trusted SSLContext...", ex);
            }
        }

        loadPreview(previewLink, sslContext);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        app.setCurrentActivity(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        clearActivity();
        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        clearActivity();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settingspage, menu);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.item_milestone:
                app.openHelpLink();
                break;
        }
        return true;
    }

    /**
     * Set the activity as not active.
     */
    private void clearActivity() {
        // Clears the registration only if it still points here, so a newer activity that has
        // already registered is kept; onPause and onDestroy both call this, and the second call
        // does nothing.
        if (this.equals(app.getCurrentActivity()))
            app.setCurrentActivity((Activity) null);

    }

    /**
     * Loads the image for the preview.
     *
     * @param previewLink image url
     * @param sslContext context
     */
    private void loadPreview(final String previewLink, final SSLContext sslContext) {
        // Network and decoding run off the UI thread; every view change goes through
        // runOnUiThread.
        new Thread() {
            public void run() {
                if (previewLink != null && !"".equals(previewLink)) {
                    StringBuilder url = null;
                    MainApplication.ConnectionSession session = app.getSession();
                    // Without a session the thread ends with no message.
                    if (session == null) {
                        return;
                    }

                    if (session.isHttps())
                        url = new StringBuilder("https://");
                    else
                        url = new StringBuilder("http://");
                    final View donutLayer = findViewById(R.id.donut_layer);

                    try {
                        // Only the last path segment is URL-encoded. Example: "/exports/a b.jpg"
                        // becomes host:port + "/exports/" + "a+b.jpg"; a link with no '/' is encoded
                        // whole.
                        url.append(session.getServerAddress()).append(':').append(session.getServerPort()).
                                append(previewLink.substring(0, previewLink.lastIndexOf('/') + 1)).
                                append(URLEncoder.encode(previewLink.substring(previewLink.lastIndexOf('/') + 1), "UTF-8"));

                        URL imageURL = new URL(url.toString());

                        URLConnection conn = imageURL.openConnection();
                        // The cast holds because a secure session builds an https URL.
                        if (session.isHttps() && sslContext != null)
                            ((HttpsURLConnection)conn).setSSLSocketFactory(sslContext.getSocketFactory());

                        // decodeStream returns null for data it cannot decode, which falls through
                        // to the error toast.
                        InputStream in = (InputStream) conn.getContent();
                        final Bitmap bmp;
                        try {
                            bmp = BitmapFactory.decodeStream(in);
                        } finally {
                            in.close();
                        }
                        if (bmp != null) {
                            imageWidth = bmp.getWidth();
                            imageHeight = bmp.getHeight();

                            // FrameHeader is an inner class, so a Communicator instance is created
                            // only to construct it; the bitmap size is passed for both size pairs.
                            final Communicator.FrameHeader fh = new Communicator(null).new FrameHeader(imageWidth,
                                    imageHeight, imageWidth, imageHeight);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    imageView.setFrame(bmp, fh);
                                    donutLayer.setVisibility(View.GONE);
                                }
                            });
                            // Skips the error toast below.
                            return;
                        }
                    } catch (MalformedURLException e) {
                        LogHelper.logWarning(LOG_TAG, "URL is not correct.", e);
                    } catch (IOException e) {
                        LogHelper.logWarning(LOG_TAG, "Exception while creating thumbnail.", e);
                    }

                    // we've got here, so we have an error
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ExportPreviewImageActivity.this, R.string.exportPreview_ErrorURL, Toast.LENGTH_SHORT).show();
                            donutLayer.setVisibility(View.GONE);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ExportPreviewImageActivity.this, R.string.exportPreview_ErrorImageLink, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Handler for the layout change.
     *
     * @param v view
     * @param left new view's left coordinate
     * @param top new view's top coordinate
     * @param right new view's right coordinate
     * @param bottom new view's bottom coordinate
     * @param oldLeft old view's left coordinate
     * @param oldTop old view's top coordinate
     * @param oldRight old view's right coordinate
     * @param oldBottom old view's bottom coordinate
     */
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                               int oldRight, int oldBottom) {
        // Passes the new content size; before the bitmap arrives the stored image size is still 0.
        imageView.fitToView(imageWidth, imageHeight, right - left, bottom - top);
    }
}
