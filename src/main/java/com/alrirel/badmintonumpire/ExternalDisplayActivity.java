/*
 * Controls the app-wide score server and shares the score feed link. The link is a string resource
 * followed by the readable device id from the default shared preferences, and it can be copied or
 * emailed. The start/stop button toggles the shared mMatchServer. An observer registered in
 * onCreate and removed in onDestroy updates the labels and button text with the server state. The
 * button is enabled only in the Pro edition.
 */
package com.alrirel.badmintonumpire;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalDisplayActivity extends AppCompatActivity
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ExternalDisplayActivity.class);
    private TextView mServerStateLabel;
    private TextView mServerIpLabel;
    private TextView mScoreFeedLinkLabel;
    private Button mButtonStartStopScoreServer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Utils.updateLanguage(this);
        setContentView(R.layout.activity_external_display);

        if(getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mServerStateLabel = findViewById(R.id.textViewScoreServerStatus);
        mServerIpLabel = findViewById(R.id.textViewScoreServerIp);
        mScoreFeedLinkLabel = findViewById(R.id.scoreFeedLinkLabel);
        mButtonStartStopScoreServer = findViewById(R.id.buttonStartStopServer);

        Button buttonCopyToClipboard = findViewById(R.id.buttonCopyToClipboard);
        Button buttonEmailLink = findViewById(R.id.buttonEmailLink);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Null when the preference is unset; the concatenation below then appends the text "null".
        String scoreFeedLinkUrlPostFix = prefs.getString(getString(R.string.pref_key_readable_device_id), null);

        mScoreFeedLinkLabel.setText(getString(R.string.score_feed_url) + scoreFeedLinkUrlPostFix);

        // Reads the server state at click time. Labels are not updated here; they change through
        // the observer. A failed start shows the server's own error message.
        mButtonStartStopScoreServer.setOnClickListener(v ->
        {
            if(ApplicationEx.getInstance().mMatchServer.isServerStarted())
            {
                ApplicationEx.getInstance().mMatchServer.stopServer();
            }
            else
            {
                if(!ApplicationEx.getInstance().mMatchServer.startServer())
                {
                    Toast.makeText(ExternalDisplayActivity.this, ApplicationEx.getInstance().mMatchServer.getErrorMsg(), Toast.LENGTH_LONG).show();
                }
            }
        });

        buttonCopyToClipboard.setOnClickListener(v -> onCopyLinkClicked());

        buttonEmailLink.setOnClickListener(v -> onEmailLinkClicked());

        // Registered before the direct call below so that no later state change is missed.
        ApplicationEx.getInstance().mMatchServer.addObserver(mMatchServerObserver);

        // Pushes the current state through the same observer so the views show it as soon as the
        // screen opens.
        mMatchServerObserver.onServerStateChanged(ApplicationEx.getInstance().mMatchServer.isServerStarted());

        //disable startStop button if version is free
        mButtonStartStopScoreServer.setEnabled(ApplicationEx.getInstance().isPro());
    }

    @Override
    protected void onDestroy()
    {
        // Pairs with addObserver in onCreate; otherwise the server would keep a reference to this
        // destroyed activity's observer.
        ApplicationEx.getInstance().mMatchServer.removeObserver(mMatchServerObserver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                // Returns RESULT_OK with an empty intent to the caller before closing.
                setResult(RESULT_OK, new Intent());
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Created by a field initializer, so it already exists when onCreate registers it.
     */
    private MatchServer.MatchServerObserver mMatchServerObserver = new MatchServer.MatchServerObserver()
    {
        @Override
        public void onServerStateChanged(boolean isServerStarted)
        {
            // View updates are posted to the UI thread, so the server may call the observer from
            // any thread.
            runOnUiThread(() ->
            {
                // Null checks keep the callback from failing if the views have not been found yet.
                if(mServerStateLabel != null)
                {
                    mServerStateLabel.setText(getString(isServerStarted ? R.string.score_server_running : R.string.score_server_not_running));
                }

                if(mServerIpLabel != null)
                {
                    mServerIpLabel.setText(ApplicationEx.getInstance().mMatchServer.getIpAddress());
                    // The IP address is shown only while the server is running.
                    mServerIpLabel.setVisibility(isServerStarted ? View.VISIBLE : View.GONE);
                }

                if(mButtonStartStopScoreServer != null)
                {
                    mButtonStartStopScoreServer.setText(getString(isServerStarted ? R.string.stop : R.string.start));
                }
            });
        }
    };

    private void onCopyLinkClicked()
    {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if(clipboard != null)
        {
            // The full link text serves as both the clip label and the clip content.
            ClipData clip = ClipData.newPlainText(mScoreFeedLinkLabel.getText(), mScoreFeedLinkLabel.getText());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, R.string.link_copied_to_clipboard, Toast.LENGTH_SHORT).show();
        }
        else
        {
            LOGGER.warn("Unable to copy link to clipboard. Clipboard service null");
            Toast.makeText(this, R.string.link_copy_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void onEmailLinkClicked()
    {
        try
        {
            // An empty mailto address leaves the recipient for the user to fill in.
            Intent shareIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.badminton_umpire_score_feed));
            shareIntent.putExtra(Intent.EXTRA_TEXT, mScoreFeedLinkLabel.getText().toString());
            startActivity(Intent.createChooser(shareIntent, getString(R.string.email_score_feed_link)));
        }
        catch(Exception e)
        {
            // The exception's message is appended to the localized failure text.
            Toast.makeText(this, getString(R.string.failed_to_email_link) + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            LOGGER.warn("Failed to email score feed link. " + e.getLocalizedMessage(), e);
        }
    }
}
