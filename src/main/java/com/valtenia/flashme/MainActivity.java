/*
 * Turns the device into a light source in one of two ways: the camera flash in torch mode through
 * the legacy Camera API, or a white background with the window forced to full brightness. It also
 * offers a contact form and a news link, both served by a SOAP web service. onCreate wires three
 * image buttons and shows or hides them by swapping their layout params between 279x271 and 0x0,
 * while btnofv, btnonv and bgwhite record which state is on screen. The static cam carries the
 * open Camera from the on handler to the off handler and to onDestroy. SendMessageTask and
 * NewesTask share the request field and soapParser; NewesTask caches news in the "flashme"
 * preferences, which onCreate reads back when there is no network.
 */
package com.valtenia.flashme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtenia.flashme.java.SoapParser;

import java.util.Locale;

import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class MainActivity extends AppCompatActivity {


    /**
     * Preferences file shared by onCreate and both tasks; keys used are isAppInstalled, newesar,
     * newesen, neweslink and nowdate.
     */
    private static final String MY_PREFS_NAME = "flashme";
    ImageButton btnon, btnof, btnwhite;
    /**
     * bgwhite is true while the white-screen mode is active; btnofv and btnonv are true while
     * btnof or btnon is at full size; NewesTask sets finishstate to true on each of its exits.
     */
    Boolean bgwhite = false, btnofv = false, btnonv = false, isAppInstalled = false, finishstate = false;

    /**
     * Static, so it outlives a single activity instance; it is non-null from the moment the btnof
     * handler opens the camera until the btnon handler or onDestroy releases it.
     */
    public static Camera cam = null;
    TextView txtcontactus, txtweb,txtnews;

    /**
     * uid and country come from the TelephonyManager in onCreate and are passed to the tasks; the
     * three newes fields hold the Arabic text, the English text and the link of the current news
     * item.
     */
    String uid, country, newesar, newesen, neweslink;
    LinearLayout lmain;

    /**
     * Id of the contact dialog.
     */
    static final int CUSTOM_DIALOG_ID = 0;

    /**
     * Views of the contact dialog.
     */
    EditText txtyourmessage, txtcontactinfo;
    Button btnsendmessage;
    /**
     * Shared by both tasks; each doInBackground replaces it with a fresh SoapObject before
     * sending.
     */
    SoapObject request;
    /**
     * NameSpace of the Webservice.
     */
    private static String NAMESPACE = "http://api.service.example/";
    /**
     * Url of the Webservice.
     */
    private static String URL = "https://api.service.example/FrmUsers.asmx?WSDL";
    /**
     * Each SOAP action is paired with the method name that builds the matching SoapObject: SendMsg
     * for the contact form, GetNewes for the news fetch.
     */
    private static String SOAP_ACTION_SendMsg = "http://api.service.example/Users_Message";
    private static String METHOD_USERS_SendMsg = "Users_Message";
    private static String SOAP_ACTION_GetNewes = "http://api.service.example/Apps_GetNewes";
    private static String METHOD_USERS_GetNewes = "Apps_GetNewes";

    /**
     * Class of SOAP custom parse
     */
    private SoapParser soapParser = new SoapParser();

    SharedPreferences appPreferences;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        btnof = (ImageButton) findViewById(R.id.btnof);
        btnon = (ImageButton) findViewById(R.id.btnon);
        btnwhite = (ImageButton) findViewById(R.id.btnwhite);
        lmain = (LinearLayout) findViewById(R.id.lmain);
        txtcontactus = (TextView) findViewById(R.id.txtcontactus);
        txtnews = (TextView) findViewById(R.id.txtnews);

        // Device ID and SIM country ISO are read once here and reused for every message sent from
        // the contact dialog.
        final TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        uid = tManager.getDeviceId();
        country = tManager.getSimCountryIso();

        txtcontactus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the legacy showDialog API, onCreateDialog runs on the first call only;
                // later calls show the same Dialog with its text fields intact.
                showDialog(CUSTOM_DIALOG_ID);
            }
        });

        // Toggles the white-screen mode; the whole body is wrapped in a try so any drawable or
        // window failure leaves the state unchanged.
        btnwhite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Leaving white mode restores whichever torch button was visible before: btnof
                    // when btnofv is true, otherwise btnon. The brightness override is dropped,
                    // but the keep-screen-on flag stays set.
                    if (bgwhite) {
                        btnwhite.setBackgroundDrawable(getResources().getDrawable(R.drawable.white));
                        lmain.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg));
                        if (btnofv) {
                            btnof.setLayoutParams(new LinearLayout.LayoutParams(279, 271));
                            btnon.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                        } else {
                            btnof.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                            btnon.setLayoutParams(new LinearLayout.LayoutParams(279, 271));
                        }

                        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
                        lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                        getWindow().setAttributes(lp);
                        bgwhite = false;
                    } else {
                        // Entering white mode hides both torch buttons by collapsing them to 0x0
                        // and forces full window brightness.
                        btnwhite.setBackgroundDrawable(getResources().getDrawable(R.drawable.nowhite));
                        lmain.setBackgroundDrawable(getResources().getDrawable(R.drawable.bgwhite));
                        btnon.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                        btnof.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
                        lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
                        getWindow().setAttributes(lp);
                        bgwhite = true;
                    }
                } catch (Exception ex) {
                }
            }

        });
        // btnof is the button that turns the light on. It hides itself first, then either lights
        // the flash or falls back to full-brightness white screen when the device reports no flash
        // or the camera throws.
        btnof.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnof.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                btnofv = false;
                try {
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                        // The null check keeps a second tap from opening the camera again while an
                        // earlier Camera is still held.
                        if (cam == null) {
                            // Camera.open throws a RuntimeException if the camera is in use or
                            // cannot be opened; the catch below turns that into the white-screen
                            // fallback.
                            cam = Camera.open();
                            Camera.Parameters p = cam.getParameters();
                            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            cam.setParameters(p);
                            // Torch mode is applied through the preview, so startPreview is needed
                            // for the flash to light on devices that follow the legacy API.
                            cam.startPreview();
                        }
                        // Once the flash is on, btnon takes btnof's place as the off control.
                        btnon.setVisibility(View.VISIBLE);
                        btnon.setLayoutParams(new LinearLayout.LayoutParams(279, 271));
                        btnonv = true;
                    } else {
                        btnwhite.setBackgroundDrawable(getResources().getDrawable(R.drawable.nowhite));
                        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
                        lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
                        getWindow().setAttributes(lp);
                        btnofv = true;
                    }
                } catch (Exception e) {
                    btnwhite.setBackgroundDrawable(getResources().getDrawable(R.drawable.nowhite));
                    android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
                    getWindow().setAttributes(lp);
                    btnofv = true;
                }
            }
        });
        // btnon is the button that turns the light off. It releases the camera and brings btnof
        // back; if releasing throws, btnon is restored and an alert explains the problem.
        btnon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnon.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                btnonv = false;
                try {
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                        if (cam != null) {
                            cam.stopPreview();
                            // Releasing frees the camera for other apps, and nulling cam lets the
                            // next btnof tap open a fresh instance.
                            cam.release();
                            cam = null;
                        }
                        btnof.setVisibility(View.VISIBLE);
                        btnof.setLayoutParams(new LinearLayout.LayoutParams(279, 271));
                        btnofv = true;
                    }
                } catch (Exception e) {
                    btnon.setVisibility(View.VISIBLE);
                    btnon.setLayoutParams(new LinearLayout.LayoutParams(279, 271));
                    btnofv = false;
                    btnonv = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setCancelable(false);
                    builder.setMessage(R.string.app_flashproblem);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }

        });
        // Starting state: only the on button is visible and no camera is held.
        btnon.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        btnof.setLayoutParams(new LinearLayout.LayoutParams(279, 271));
        btnofv = true;
        btnonv = false;

        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, so both conditions are
        // needed before the connection counts as up.
        boolean isConnected = false;
        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected())
            isConnected = true;

        appPreferences = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        isAppInstalled = appPreferences.getBoolean("isAppInstalled", false);
        // First launch: the flag is written together with null news keys, so later getString calls
        // return null until a fetch succeeds.
        if (!isAppInstalled) {
            SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
            editor.putBoolean("isAppInstalled", true);
            editor.putString("newesar",null);
            editor.putString("newesen", null);
            editor.putString("neweslink", null);
            editor.commit();
            if (isConnected) {
                new NewesTask(uid).execute();
            }
        } else {
            // On later launches, a connected device fetches fresh news; offline, the cached values
            // are shown, and nothing is shown if no link was ever stored.
            if (isConnected) {
                new NewesTask(uid).execute();
            } else {
                try {
                    newesar = appPreferences.getString("newesar",null);
                    newesen = appPreferences.getString("newesen", null);
                    neweslink = appPreferences.getString("neweslink", null);
                    if (neweslink!=null){
                        // The locale test matches on the Locale string, so for example "ar_EG"
                        // contains "ar" and picks the Arabic text, while "en_US" picks the English
                        // one.
                        if (Locale.getDefault().toString().contains("ar")) {
                            // With link L and text T the format yields <a href="L">T </a>, and
                            // LinkMovementMethod makes that anchor tappable in the TextView.
                            final String linkedText = String.format("<a href=\"%s\">%s </a> ", neweslink, newesar);
                            txtnews.setText(Html.fromHtml(linkedText));
                            txtnews.setMovementMethod(LinkMovementMethod.getInstance());
                        } else {
                            final String linkedText = String.format("<a href=\"%s\">%s </a> ", neweslink, newesen);
                            txtnews.setText(Html.fromHtml(linkedText));
                            txtnews.setMovementMethod(LinkMovementMethod.getInstance());
                        }
                        txtnews.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                } catch (Exception ex) {

                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the camera so the torch goes off and the camera is freed when the activity
        // ends, then drops the brightness override; errors are swallowed so super.onDestroy still
        // runs.
        try {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                if (cam != null) {
                    cam.stopPreview();
                    cam.release();
                    cam = null;
                }
            }
            android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            getWindow().setAttributes(lp);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Builds the contact dialog for CUSTOM_DIALOG_ID and returns null for any other id.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {
            case CUSTOM_DIALOG_ID:

                dialog = new Dialog(this);

                dialog.setContentView(R.layout.dialogactivate);
                dialog.setTitle(R.string.app_contactus);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);

                // These fields point at views inside this Dialog; the send handler reads them only
                // at click time.
                txtyourmessage = (EditText) dialog.findViewById(R.id.txtyourmessage);
                txtcontactinfo = (EditText) dialog.findViewById(R.id.txtcontactinfo);
                btnsendmessage = (Button) dialog.findViewById(R.id.btnsendmessage);
                btnsendmessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The contact info must be at least 8 characters and the message at least
                        // 10. Contact is checked first, so "1234567" flags the contact field even
                        // if the message is also short, and "12345678" with "hello" flags only the
                        // message.
                        if (TextUtils.isEmpty(txtcontactinfo.getText()) == false && txtcontactinfo.getText().length() >= 8) {
                            if (TextUtils.isEmpty(txtyourmessage.getText()) == false && txtyourmessage.getText().length() >= 10) {
                                // The message is sent with a "FlashMe: " prefix together with the
                                // device ID and SIM country.
                                new SendMessageTask(uid, txtcontactinfo.getText().toString(),country,"FlashMe: "+txtyourmessage.getText().toString()).execute();
                            } else {
                                txtyourmessage.setError(MainActivity.this.getResources().getString(R.string.app_typemessage));
                            }
                        } else {
                            txtcontactinfo.setError(MainActivity.this.getResources().getString(R.string.app_typephone));
                        }
                    }
                });
                txtweb = (TextView) dialog.findViewById(R.id.txtweb);
                // Html.fromHtml turns the anchor into a link, and LinkMovementMethod makes it
                // clickable.
                txtweb.setText(Html.fromHtml("<a href=\"http://www.vendor.example\">WebSite: www.vendor.example" + "</a>"));
                txtweb.setMovementMethod(LinkMovementMethod.getInstance());
                break;

            default:
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }


    /**
     * Sends one contact message: onPreExecute shows a blocking progress dialog, doInBackground
     * makes the SOAP call, and onPostExecute shows the outcome in an alert.
     */
    private class SendMessageTask extends AsyncTask<Void, Void, Boolean> {


        private String error;
        private JSONObject jsonObjectResult = null;
        private String deviceid, phone, country, message;
        private ProgressDialog mprogressDialog;

        public SendMessageTask(String deviceid, String phone,String country, String message) {
            this.deviceid = deviceid;
            this.phone = phone;
            this.country = country;
            this.message = message;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is indeterminate and cannot be cancelled, so the user waits
            // until doInBackground dismisses it.
            mprogressDialog = ProgressDialog.show(MainActivity.this, MainActivity.this.getResources().getString(R.string.app_sendingmsg),
                    MainActivity.this.getResources().getString(R.string.app_sendingmsgwait), false, false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            request = new SoapObject(NAMESPACE, METHOD_USERS_SendMsg);
            request.addProperty("deviceid", deviceid);
            request.addProperty("phone", phone);
            request.addProperty("country", country);
            request.addProperty("message", message);
            // A null result is treated as a connection failure; otherwise the JSON fields
            // "message" and "nowdate" are read.
            jsonObjectResult = soapParser.makeSoapRequest(URL, request, SOAP_ACTION_SendMsg);
            mprogressDialog.dismiss();
            if (jsonObjectResult == null) {
                error = MainActivity.this.getResources().getString(R.string.app_connectionerror);
            } else {
                try {
                    // The server's message becomes the alert text. If "message" or "nowdate" is
                    // missing, the JSONException leads to the connection-error text and a false
                    // result.
                    error = jsonObjectResult.getString("message");
                    SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
                    editor.putString("nowdate", jsonObjectResult.getString("nowdate").trim());
                    editor.commit();
                    result = true;
                } catch (Exception e) {
                    error = MainActivity.this.getResources().getString(R.string.app_connectionerror);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(R.string.app_finish);
            builder.setCancelable(false);
            // In an Arabic locale a successful send shows one of two fixed Arabic texts, chosen by
            // whether the server message contains "!". Every other case, including failures in
            // Arabic, shows the error text as is.
            if (aBoolean && Locale.getDefault().toString().contains("ar")) {
                if (error.contains("!")) {
                    builder.setMessage("شكرا لك تم إرسال رسالتك الينا بنجاح! سيتم التواصل معك فى أقرب وقت ممكن");
                } else {
                    builder.setMessage("رسالتك بالفعل وصلت الينا! سيتم التواصل بك فى أقرب وقت ممكن شكرا لك");
                }
            }else
            builder.setMessage(error);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Fetches the current news item, caches it in preferences, and renders it as a link in
     * txtnews; onPreExecute does nothing beyond the base call.
     */
    private class NewesTask extends AsyncTask<Void, Void, Boolean> {


        private String error;
        private JSONObject jsonObjectResult = null;
        private String deviceid;

        public NewesTask(String deviceid) {
            this.deviceid = deviceid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            // Only the app type is sent to the service; the deviceid field passed in the
            // constructor is not added to the request.
            request = new SoapObject(NAMESPACE, METHOD_USERS_GetNewes);
            request.addProperty("apptype", "flashme");
            jsonObjectResult = soapParser.makeSoapRequest(URL, request, SOAP_ACTION_GetNewes);
            // With no response, the cached values are loaded so onPostExecute can still show the
            // last known news.
            if (jsonObjectResult == null) {
                newesar = appPreferences.getString("newesar", null);
                newesen = appPreferences.getString("newesen", null);
                neweslink = appPreferences.getString("neweslink", null);
                finishstate = true;
            } else {
                try {
                    int success = jsonObjectResult.getInt("success");
                    // Only success == 1 stores and shows new values. Any other code, or a missing
                    // key, leaves the fields as they were, which on a connected launch means null,
                    // so no news is shown.
                    if (success == 1) {
                        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
                        // Values are trimmed before both caching and display, so stored and shown
                        // text match.
                        editor.putString("newesar", jsonObjectResult.getString("newesar").trim());
                        editor.putString("newesen", jsonObjectResult.getString("newesen").trim());
                        editor.putString("neweslink", jsonObjectResult.getString("neweslink").trim());
                        editor.commit();
                        newesar = jsonObjectResult.getString("newesar").trim();
                        newesen = jsonObjectResult.getString("newesen").trim();
                        neweslink = jsonObjectResult.getString("neweslink").trim();
                        result = true;
                        finishstate = true;
                    }else
                        finishstate = true;
                } catch (Exception e){
                    finishstate = true;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Same rendering as the offline path in onCreate: Arabic or English text by locale,
            // wrapped in a link to neweslink.
            if (neweslink != null) {
                if (Locale.getDefault().toString().contains("ar")) {
                    final String linkedText = String.format("<a href=\"%s\">%s </a> ", neweslink, newesar);
                    txtnews.setText(Html.fromHtml(linkedText));
                    txtnews.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    final String linkedText = String.format("<a href=\"%s\">%s </a> ", neweslink, newesen);
                    txtnews.setText(Html.fromHtml(linkedText));
                    txtnews.setMovementMethod(LinkMovementMethod.getInstance());
                }
                txtnews.setMovementMethod(LinkMovementMethod.getInstance());
            }
            finishstate = true;
        }
    }


}
