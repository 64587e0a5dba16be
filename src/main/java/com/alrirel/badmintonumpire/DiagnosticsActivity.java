/*
 * Displays diagnostic facts about the app and device: edition, IP address, screen size in dp, app
 * version and Android build details. Each value is appended to the label text the layout already
 * holds. The share menu action logs those same label texts and then opens an email chooser with
 * the log file attached. getAndroidVersionName finds the release code name by reflection over
 * Build.VERSION_CODES.
 */
package com.alrirel.badmintonumpire;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiagnosticsActivity extends AppCompatActivity
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DiagnosticsActivity.class);

    private TextView appType;
    private TextView deviceIp;
    private TextView screenSize;
    private TextView appVersion;
    private TextView androidVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Utils.updateLanguage(this);
        setContentView(R.layout.activity_diagnostics);

        ActionBar supportActionBar = getSupportActionBar();
        if(supportActionBar != null)
        {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        appType = findViewById(R.id.appType);
        deviceIp = findViewById(R.id.deviceIp);
        screenSize = findViewById(R.id.screenSize);
        appVersion = findViewById(R.id.appVersion);
        androidVersion = findViewById(R.id.androidVersion);

        InetAddress inetAddress = Utils.findIpAddress();
        // Appends to the label's existing prefix text; the literal "null" is shown when no address
        // is found.
        deviceIp.setText(deviceIp.getText() + ((inetAddress != null) ? inetAddress.getHostAddress() : "null"));
        appType.setText(appType.getText() + getAppType());
        appVersion.setText(appVersion.getText() + ApplicationEx.getAppVersion());
        // Builds one label from the build fields; the version name comes from the reflective
        // lookup below.
        androidVersion.setText(new StringBuilder(androidVersion.getText())
                .append(" Manufacturer: ").append(Build.MANUFACTURER)
                .append(", Brand: ").append(Build.BRAND)
                .append(", Model: ").append(Build.MODEL)
                .append(", SDK: ").append(Build.VERSION.SDK_INT)
                .append(", Release: ").append(Build.VERSION.RELEASE)
                .append(", Version Name: ").append(getAndroidVersionName())
                .toString());

        Pair<Integer, Integer> screenSizeDp = Utils.getScreenSize(this);
        // A pair of (360, 640) appends "360dp X 640dp".
        screenSize.setText(screenSize.getText() + "" + screenSizeDp.first + "dp X " + screenSizeDp.second + "dp");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.diagnostics_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;

            case R.id.actionShare:
                shareLog();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void shareLog()
    {
        String logPath = Utils.getSdCardDirectoryPath();
        // A null or empty path shows a toast, and no email is attempted.
        if(TextUtils.isEmpty(logPath))
        {
            Toast.makeText(DiagnosticsActivity.this, R.string.unable_to_find_log_path, Toast.LENGTH_LONG).show();
        }
        else
        {
            // The values shown on screen are logged just before the email is built.
            LOGGER.info("deviceIp: " + deviceIp.getText());
            LOGGER.info("screenSize: " + screenSize.getText());
            LOGGER.info("appVersion: " + appVersion.getText());
            LOGGER.info("androidVersion: " + androidVersion.getText());

            try
            {
                String attachmentPath = logPath + "/" + GlobalDefs.LOG_FILE_NAME;
                // ACTION_SENDTO with a mailto URI limits the chooser to email apps.
                Intent shareIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@developer.example", null));
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "BadmintonUmpire Log - " + getAppType());
                shareIntent.putExtra(Intent.EXTRA_TEXT, "BadmintonUmpire Log");
                // The attachment is a file URI built from the log directory plus the fixed log
                // file name.
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(attachmentPath)));
                startActivity(Intent.createChooser(shareIntent, "Send Log"));
            }
            catch(Exception e)
            {
                // A failure is only logged; the user sees no message.
                LOGGER.warn("Failed to launch send log email. " + e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Compares each public constant of Build.VERSION_CODES with SDK_INT and returns the first name
     * that matches. Reflection returns fields in no guaranteed order, so when two constants share
     * a value, either may be returned.
     */
    private String getAndroidVersionName()
    {
        // Get all Build.VERSION_CODES fields
        Field[] fields = Build.VERSION_CODES.class.getFields();
        for (Field field : fields)
        {
            try
            {
                String fieldName = field.getName();
                // The fields are static, so the object argument is ignored. A field that cannot be
                // read as an int throws, is logged, and the loop continues.
                int fieldValue = field.getInt(new Object());
                if (fieldValue == Build.VERSION.SDK_INT)
                {
                    return fieldName;
                }
            }
            catch (Exception e)
            {
                LOGGER.warn("Exception occurred when getting field value. " + e.getLocalizedMessage(), e);
            }
        }

        // Returned when no constant equals SDK_INT, for example on an SDK newer than any constant
        // in the class.
        return "Unable to find version";
    }

    private String getAppType()
    {
        // The same text appears on screen and in the log email subject.
        return (ApplicationEx.getInstance().isPro() ? "Pro" : "Free");
    }
}
