/*
 * Lets a driver pick a gallery image for each document slot, preview it, and upload all chosen
 * images as JPEG files onto their Taxista record. Each picked Bitmap is kept as the tag of its
 * slot's ImageView. onActivityResult writes that tag and the send listener reads it, so a null tag
 * means the slot is skipped. The isRegularized() preference is read both when building the screen
 * and when sending. It decides which slots show, how one is labelled, and which fields are
 * written. A successful save logs the driver out and returns to MainActivity.
 */
package com.gartara.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.fabric.sdk.android.Fabric;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.gartara.MainActivity;
import com.gartara.MasterActivity;
import com.gartara.R;
import com.gartara.utils.AppHelper;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Screen where the driver picks a photo for each required document and uploads them onto their
 * "Taxista" record. Drivers for whom isRegularized() is false get one more slot (vehicle document), and
 * the licence slot is relabelled as a criminal record certificate.
 */
public class DocumentosActivity extends MasterActivity {


    /**
     * Clickable rows, one per document. All five share pickPhotoListener, which tells them apart
     * by view id.
     */
    private LinearLayout layoutFotoRosto;
    private LinearLayout layoutAlvara;
    private LinearLayout layoutCnh;
    private LinearLayout layoutDocumentoMoto;
    private LinearLayout layoutResidencia;
    /**
     * Preview views that also hold the chosen Bitmap in their tag until the documents are sent.
     */
    private ImageView imageFoto;
    private ImageView imageCnh;
    private ImageView imageAlvara;
    private ImageView imageDocumento;
    private ImageView imageResidencia;
    private Button btnEnviar;
    private Tracker tracker;
    /**
     * Object id of the driver's Taxista record, read from preferences in onCreate and used to
     * address the save.
     */
    private String userId;
    private TextView textAlvara;

    /**
     * Request codes link a picker result back to its slot. Each must be distinct and must appear
     * in both pickPhotoListener and onActivityResult.
     */
    private static final int REQUEST_FOTO_ROSTO = 1;
    private static final int REQUEST_ALVARA = 2;
    private static final int REQUEST_CNH = 3;
    private static final int REQUEST_DOCUMENTO_MOTO = 4;
    private static final int REQUEST_RESIDENCIA = 5;
    private static final int IMAGE_MAX_SIZE = 64;
    /**
     * Maximum JPEG quality, applied to every slot when compressing for upload.
     */
    private static final int JPEG_QUALITY = 100;

    /**
     * Opens the system image picker and tags the request with the code of the row that was
     * clicked.
     */
    private View.OnClickListener pickPhotoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            int requestCode = 0;
            switch (v.getId()) {
                case R.id.relative_foto_rosto:
                    requestCode = REQUEST_FOTO_ROSTO;
                    break;
                case R.id.relative_alvara:
                    requestCode = REQUEST_ALVARA;
                    break;
                case R.id.relative_cnh:
                    requestCode = REQUEST_CNH;
                    break;
                case R.id.relative_documento_moto:
                    requestCode = REQUEST_DOCUMENTO_MOTO;
                    break;
                case R.id.relative_residencia:
                    requestCode = REQUEST_RESIDENCIA;
                    break;
            }

            startActivityForResult(i, requestCode);
        }
    };

    private View.OnClickListener sendDocumentsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog stays up until the save callback dismisses it, whether the save succeeds
            // or fails.
            final ProgressDialog dialog = ProgressDialog.show(DocumentosActivity.this,
                    getResources().getString(R.string.title_salvando_documentos),
                    getResources().getString(R.string.msg_salvando_documentos));
            // A single stream is reused for every slot. It is reset after each copy so that each
            // byte array holds only that slot's JPEG.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Builds a reference to the existing record by id, without fetching it, so only the
            // fields put below are sent.
            ParseObject taxista = ParseObject.createWithoutData("Taxista", userId);
            if (imageFoto.getTag() != null) {
                ((Bitmap) imageFoto.getTag()).compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
                byte[] scaledData = out.toByteArray();
                // Only this file gets its own saveInBackground call here; the others are only
                // attached to the record.
                ParseFile arquivo = new ParseFile("foto.jpg", scaledData);
                arquivo.saveInBackground();
                // Without this reset, the next slot's bytes would be appended after this image's
                // bytes.
                out.reset();
                taxista.put("foto", arquivo);
            }
            if (imageAlvara.getTag() != null) {
                ((Bitmap) imageAlvara.getTag()).compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
                byte[] scaledData = out.toByteArray();
                String fieldName = "alvara";
                // When isRegularized() is false, this slot carries the criminal record certificate, so
                // both the file name and the field change. Keep this in step with the label set in
                // onCreate.
                if(!motaxisApp.getPreferences().isRegularized()){
                    fieldName = "antecedentes_criminais";
                }
                ParseFile arquivo = new ParseFile(fieldName + ".jpg", scaledData);
                out.reset();
                taxista.put(fieldName, arquivo);
            }
            if (imageCnh.getTag() != null) {
                ((Bitmap) imageCnh.getTag()).compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
                byte[] scaledData = out.toByteArray();
                ParseFile arquivo = new ParseFile("cnh.jpg", scaledData);
                out.reset();
                taxista.put("cnh", arquivo);
            }
            // The vehicle document is sent only when isRegularized() is false, matching the slot's
            // visibility in onCreate.
            if (!motaxisApp.getPreferences().isRegularized() && imageDocumento.getTag() != null) {
                ((Bitmap) imageDocumento.getTag()).compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
                byte[] scaledData = out.toByteArray();
                ParseFile arquivo = new ParseFile("documento_veiculo.jpg", scaledData);
                out.reset();
                taxista.put("documento_moto", arquivo);
            }
            if (imageResidencia.getTag() != null) {
                ((Bitmap) imageResidencia.getTag()).compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
                byte[] scaledData = out.toByteArray();
                ParseFile arquivo = new ParseFile("residencia.jpg", scaledData);
                out.reset();
                taxista.put("comprovante_residencia", arquivo);
            }
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // One background save writes all attached fields. Its result picks the dialog text
            // shown below.
            taxista.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    dialog.dismiss();
                    String title;
                    String msg;
                    if (e == null) {
                        title = "Cadastro realizado com sucesso";
                        msg = getResources().getString(R.string.cadastro_sucesso);

                    } else {
                        e.printStackTrace();
                        title = "Ops!";
                        msg = "Ocorreu algum erro, tente novamente, caso não esteja conseguindo enviar os documentos," +
                                " você pode enviar para nosso e-mail contato@empresa.example ou falar conosco pelo nosso whatsapp";
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(DocumentosActivity.this);
                    builder.setTitle(title).setMessage(msg).setNeutralButton("OK",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only a successful save acts on OK. It clears the logged-in
                                    // flag, logs the Parse user out, and opens MainActivity,
                                    // clearing activities above it. After a failure, OK just
                                    // closes the dialog and the picked images stay, so the driver
                                    // can send again.
                                    if(e == null) {
                                        getMotaxisApplication().getPreferences().setLoggedIn(false);
                                        ParseUser.logOutInBackground();
                                        Intent i = new Intent(DocumentosActivity.this, MainActivity.class);
                                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(i);
                                    }
                                }
                            }).show();
                }
            });
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is set up before the layout is built.
        Fabric.with(this, new Crashlytics());

        setLayout(R.layout.documentos_activity);
        tracker = motaxisApp.getTracker();

        Toast.makeText(getBaseContext(), getResources().getString(R.string.use_wifi), Toast.LENGTH_LONG).show();

        // Read once here; the send listener uses this id for every upload from this screen.
        userId = getMotaxisApplication().getPreferences().getTaxistaId();
        layoutFotoRosto = (LinearLayout) findViewById(R.id.relative_foto_rosto);
        layoutAlvara = (LinearLayout) findViewById(R.id.relative_alvara);
        layoutCnh = (LinearLayout) findViewById(R.id.relative_cnh);
        layoutDocumentoMoto = (LinearLayout) findViewById(R.id.relative_documento_moto);
        layoutResidencia = (LinearLayout) findViewById(R.id.relative_residencia);

        textAlvara = (TextView) findViewById(R.id.text_alvara);

        imageFoto = (ImageView) findViewById(R.id.upload_media_foto);
        imageCnh = (ImageView) findViewById(R.id.upload_media_cnh);
        imageAlvara = (ImageView) findViewById(R.id.upload_media_alvara);
        imageDocumento = (ImageView) findViewById(R.id.upload_media_documento);
        imageResidencia = (ImageView) findViewById(R.id.upload_media_residencia);
        btnEnviar = (Button) findViewById(R.id.btEnviar);

        // The send button and all five rows are wired to the two shared listeners.
        btnEnviar.setOnClickListener(sendDocumentsListener);
        layoutFotoRosto.setOnClickListener(pickPhotoListener);
        layoutAlvara.setOnClickListener(pickPhotoListener);
        layoutCnh.setOnClickListener(pickPhotoListener);
        layoutDocumentoMoto.setOnClickListener(pickPhotoListener);
        layoutResidencia.setOnClickListener(pickPhotoListener);

        // The vehicle slot is made visible only here. The label change must match the field name
        // chosen in the send listener.
        if(!motaxisApp.getPreferences().isRegularized()){
            textAlvara.setText("Antecedentes Criminais");
            layoutDocumentoMoto.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Back is swallowed on purpose, so the screen is left through a successful send.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reports a screen view each time the activity resumes, not only on first creation.
        tracker.setScreenName("Image~" + "DocumentosActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        // A cancelled pick or missing data leaves the slot's previous image and tag unchanged.
        if (resultCode != RESULT_OK || returnedIntent == null)
            return;

        Bitmap bit = null;

        ImageView imageView = null;
        // Maps the request code back to the slot's preview view, mirroring pickPhotoListener.
        switch (requestCode) {
            case REQUEST_FOTO_ROSTO:
                imageView = imageFoto;
                break;
            case REQUEST_ALVARA:
                imageView = imageAlvara;
                break;
            case REQUEST_CNH:
                imageView = imageCnh;
                break;
            case REQUEST_DOCUMENTO_MOTO:
                imageView = imageDocumento;
                break;
            case REQUEST_RESIDENCIA:
                imageView = imageResidencia;
                break;
        }
        try {
            // Decodes the picked image through AppHelper. On IOException, bit stays null.
            bit = AppHelper.loadCorrectedBitmap(getBaseContext(), returnedIntent.getData());
        } catch (IOException e) {
            e.printStackTrace();
        }

        imageView.setImageBitmap(bit);
        // The tag is what the send listener uploads. A null bitmap here clears the preview and
        // tag, so the slot is skipped on send.
        imageView.setTag(bit);

    }

    @Override
    public int getSelectedMenuId() {
        // Returns 0 for MasterActivity's selected-menu hook.
        return 0;
    }

}
