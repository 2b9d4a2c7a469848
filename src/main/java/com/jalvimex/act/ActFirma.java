/*
 * Captures a signature, or displays an existing one, stored as an image under a GUID passed in the
 * intent, and reports the outcome to the caller. In editable mode the user draws on the pad and
 * Save replaces the stored image and returns RESULT_OK. In read-only mode (ENABLED false) the
 * signature is loaded from a URL or local storage and only a close action remains. Save writes "1"
 * under the preference key "0"; the cancel, close and back paths write "0" there.
 */
package com.jalvimex.act;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.jalvimex.R;
import com.jalvimex.act.base.ActBase;
import com.jalvimex.util.AppUtil;
import com.jalvimex.util.file.UtilStoredFiles;
import com.github.gcacace.signaturepad.views.SignaturePad;

@SuppressWarnings("Convert2Diamond")
public class ActFirma extends ActBase {
    private Button mClearButton;
    private Button mSaveButton;
    private RadioButton annulla_button;
    String guid,firma;
    boolean enabled;

    SignaturePad mSignaturePad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_firma);
        mClearButton = (Button) findViewById(R.id.clear_button);
        mSaveButton = (Button) findViewById(R.id.save_button);
        annulla_button = (RadioButton) findViewById(R.id.annulla_button);
        mSignaturePad = (SignaturePad) findViewById(R.id.signature_pad);

        // getExtras must be non-null, so callers have to start this screen with at least one
        // extra; ENABLED defaults to true when absent.
        guid = this.getIntent().getExtras().getString("GUID");
        firma = this.getIntent().getExtras().getString("FIRMA");
        enabled = this.getIntent().getExtras().getBoolean("ENABLED",true);

        if (!enabled) {
            // A GUID containing "http" is treated as a remote address and loaded asynchronously;
            // otherwise the image is read from local storage, and a missing file leaves the pad
            // empty.
            if (guid != null && guid.contains("http")) {
                new AppUtil.DownloadSignatureTask(mSignaturePad,this).execute(guid);
            } else if (guid != null) {
                Bitmap image = UtilStoredFiles.getPhotoFromGUID(this, guid);
                if (image != null)
                {
                    mSignaturePad.setSignatureBitmap(image);
                }
            }
        }

        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {

            }

            @Override
            public void onSigned() {
                mSaveButton.setEnabled(true);
                mClearButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                mSaveButton.setEnabled(false);
                mClearButton.setEnabled(false);
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The old file is deleted first so the new bitmap takes its place under the same
               // GUID.
               Bitmap image = mSignaturePad.getSignatureBitmap();
               UtilStoredFiles.deletePhoto(ActFirma.this, guid);
               UtilStoredFiles.savePhoto(ActFirma.this, image, guid);
               sp.edit().putString("0","1").apply();
               setResult(RESULT_OK);
               ActFirma.this.finish();
            }
        });

        annulla_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sp.edit().putString("0","0").apply();
                setResult(RESULT_CANCELED);
                onBackPressed();
            }
        });

        // Read-only mode turns the clear button into a close button that cancels like the back
        // key.
        if (!enabled)
        {
            mSaveButton.setVisibility(View.GONE);
            mSignaturePad.setEnabled(false);
            mClearButton.setText(R.string.Chiudi);
            mClearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sp.edit().putString("0","0").apply();
                    setResult(RESULT_CANCELED);
                    onBackPressed();
                }
            });
        }
        else
        {
            mSaveButton.setVisibility(View.VISIBLE);
            mSignaturePad.setEnabled(true);
            mClearButton.setText(R.string.cancella);
            mClearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSignaturePad.clear();
                }
            });
        }

    }

    public void onBackPressed()
    {
        // The back key also counts as a cancel, so the caller gets RESULT_CANCELED and "0" unless
        // Save finished the screen first.
        sp.edit().putString("0","0").apply();
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
    }
