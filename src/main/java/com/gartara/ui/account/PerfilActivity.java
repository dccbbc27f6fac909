/*
 * Profile screen for the driver's Parse Taxista row. onResume calls loadProfile once, and its
 * callback stores taxistaObject, fills the text fields and downloads the photo. Name and email are
 * only shown, while phone, license number, plate, motorcycle model, year and photo can be edited.
 * The edit button toggles the editing flag: entering enables those inputs and the photo picker,
 * and leaving calls saveProfile and disables them again. A picked image arrives in
 * onActivityResult, is kept as the ImageView's tag and is flagged by photoChanged so the next save
 * uploads it.
 */
package com.gartara.ui.account;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ab;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartara.R;
import com.gartara.MotaxisApplication;
import com.gartara.MasterActivity;
import com.gartara.utils.AppConstants;
import com.gartara.utils.AppHelper;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PerfilActivity extends MasterActivity {

    private ImageView photoView;
    private TextView idTextView;
    private TextView changePhotoText;
    private ProgressBar progressBar;

    private MotaxisApplication application;
    private ProgressDialog progressDialog;
    private EditText nameEdit, emailEdit, phoneEdit, alvaraEdit, plateEdit, motorcycleModelEdit, yearEdit;
    private Button editButton, saveButton;
    private LinearLayout profileLayout;
    /**
     * Null until loadProfile succeeds. onResume reloads while it is null, and saveProfile does
     * nothing while it is null.
     */
    private ParseObject taxistaObject;

    private RelativeLayout changePhotoLayout;

    private ab fragmentHelper;
    /**
     * The request code passed to the image picker and matched again in onActivityResult.
     */
    private static int PICK_IMAGE_REQUEST = 10;

    private boolean editing = false;
    /**
     * Set when a new image is picked and cleared once saveProfile has attached it, so a later save
     * does not upload the same photo again.
     */
    private boolean photoChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.perfil_fragment);

        application = (MotaxisApplication) getApplication();

        /* Layout references */
        nameEdit = (EditText) findViewById(R.id.editNome);
        emailEdit = (EditText) findViewById(R.id.editEmail);
        phoneEdit = (EditText) findViewById(R.id.editCelular);
        yearEdit = (EditText) findViewById(R.id.textAno);
        motorcycleModelEdit = (EditText) findViewById(R.id.textModeloMoto);
        plateEdit = (EditText) findViewById(R.id.textPlaca);
        alvaraEdit = (EditText) findViewById(R.id.numeroAlvara);
        editButton = (Button) findViewById(R.id.btEditData);
        changePhotoLayout = (RelativeLayout) findViewById(R.id.viewChangePhoto);
        changePhotoText = (TextView) findViewById(R.id.textChangePhoto);
        changePhotoLayout.setOnClickListener(changePhotoClickListener);
        changePhotoLayout.setEnabled(false); // Disabled by default
        // All text inputs start disabled. setFieldsEnabled later turns on only the five editable
        // ones, so name and email stay read-only.
        nameEdit.setEnabled(false);
        emailEdit.setEnabled(false);
        phoneEdit.setEnabled(false);
        yearEdit.setEnabled(false);
        motorcycleModelEdit.setEnabled(false);
        plateEdit.setEnabled(false);
        alvaraEdit.setEnabled(false);


        photoView = (ImageView) findViewById(R.id.fotoMototaxista);

        idTextView = (TextView) findViewById(R.id.codigoTaxista);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        profileLayout = (LinearLayout) findViewById(R.id.viewPerfil);

        editButton.setOnClickListener(editClickListener);

        setupActionBar();
    }

    /**
     * saveProfile runs before editing is cleared, since it returns at once when editing is false.
     * setFieldsEnabled runs after the change because it reads the flag.
     */
    private View.OnClickListener editClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            if (editing) {
                saveProfile();
                editButton.setText(getString(R.string.bt_editar));
                // The left drawable swaps along with the label: the create icon for Edit and the
                // done icon for Save.
                editButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_create_black_24dp,
                        0, 0, 0);
                editing = false;
                changePhotoLayout.setEnabled(false);
                changePhotoText.setVisibility(View.GONE);
                setFieldsEnabled();
            } else {
                editButton.setText(getString(R.string.bt_salvar));
                editButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_done_black_24dp,
                        0, 0, 0);
                changePhotoLayout.setEnabled(true);
                changePhotoText.setVisibility(View.VISIBLE);
                editing = true;
                setFieldsEnabled();
            }
        }
    };

    private View.OnClickListener changePhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the system image picker on external-storage images, and the chosen image
            // returns to onActivityResult under PICK_IMAGE_REQUEST.
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, PICK_IMAGE_REQUEST);
        }
    };

    /**
     * Copies the editable fields onto taxistaObject, attaches a newly picked photo if there is
     * one, and saves the object in the background behind a progress dialog that the callback
     * dismisses.
     */
    private void saveProfile() {
        if (!editing || taxistaObject == null)
            return;

        final ProgressDialog progress =
                ProgressDialog.show(PerfilActivity.this, "Aguarde",
                        "Salvando informações", true);

        // Put values on object
        taxistaObject.put(AppConstants.fieldMobile, phoneEdit.getText().toString());
        // matches("") is true only for empty text, so an empty license number is skipped and the
        // stored value stays as it was. Phone, plate and model are written even when empty.
        if (!alvaraEdit.getText().toString().matches(""))
            taxistaObject.put(AppConstants.fieldLicenseNumber, alvaraEdit.getText().toString());
        taxistaObject.put(AppConstants.fieldPlate, plateEdit.getText().toString());
        taxistaObject.put(AppConstants.fieldMotorcycleModel, motorcycleModelEdit.getText().toString());
        // The year is stored as a number. For example, the text "2015" becomes 2015. An empty year
        // is not written, as with the license number.
        if (!yearEdit.getText().toString().matches(""))
            taxistaObject.put(AppConstants.fieldYear, Integer.valueOf(yearEdit.getText().toString()));
        // The tag holds the bitmap set in onActivityResult. If it is missing, photoChanged stays
        // true and the photo is tried again on the next save.
        if (photoChanged) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Compress the chosen photo to JPEG
            if (photoView.getTag() != null) {
                ((Bitmap) photoView.getTag()).compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                // Quality 100 is the highest JPEG setting, and the resulting bytes become a
                // ParseFile named foto.jpg.
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                final ParseFile file = new ParseFile("foto.jpg", byteArray);
                // The file upload is started on its own, before the object save below.
                file.saveInBackground();
                try {
                    byteArrayOutputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                taxistaObject.put("foto", file);
                photoChanged = false;
            }
        }
        // The callback dismisses the dialog and shows a toast for success or failure.
        taxistaObject.saveInBackground(new SaveCallback() {
            public void done(ParseException e) {
                progress.dismiss();
                if (e != null) {
                    Toast.makeText(PerfilActivity.this,
                            "Ops, ocorreu algum problema" +
                                    " ao tentar salvar as informações", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(PerfilActivity.this,
                            "Informações atualizadas com sucesso!",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * phoneEdit asks for focus when entering and when leaving edit mode. Name and email are not
     * touched here.
     */
    private void setFieldsEnabled() {
        phoneEdit.setEnabled(editing);
        phoneEdit.requestFocus();
        alvaraEdit.setEnabled(editing);
        plateEdit.setEnabled(editing);
        motorcycleModelEdit.setEnabled(editing);
        yearEdit.setEnabled(editing);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Load the profile from Parse if it was not loaded yet
        if (taxistaObject == null)
            loadProfile();
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Shows the progress bar and hides the profile until the row arrives. If the fetch fails, the
     * callback changes nothing: the progress bar stays, the profile stays hidden and taxistaObject
     * stays null, so the next onResume tries again.
     */
    public void loadProfile() {
        String taxistaId = getMotaxisApplication().getPreferences().getTaxistaId();

        progressBar.setVisibility(View.VISIBLE);
        profileLayout.setVisibility(View.GONE);

        // Fetches the Taxista row by the object id saved in preferences.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Taxista");
        query.include(AppConstants.fieldEmail);
        query.include(AppConstants.fieldName);
        query.include(AppConstants.fieldPhoto);
        query.include(AppConstants.fieldMobile);
        query.include(AppConstants.fieldLicenseNumber);
        query.include(AppConstants.fieldPlate);
        query.include(AppConstants.fieldMotorcycleModel);
        query.include(AppConstants.fieldYear);
        query.getInBackground(taxistaId, new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    // Holding the object stops further loads from onResume and lets saveProfile
                    // write to it.
                    taxistaObject = object;
                    populateFields();
                    progressBar.setVisibility(View.GONE);
                    profileLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void populateFields() {
        // The identifier shown is the row's Parse objectId.
        idTextView.setText("Seu identificador é: " + taxistaObject.getObjectId());

        emailEdit.setText(taxistaObject.getString(AppConstants.fieldEmail));
        nameEdit.setText(taxistaObject.getString(AppConstants.fieldName));
        phoneEdit.setText(taxistaObject.getString(AppConstants.fieldMobile));
        plateEdit.setText(taxistaObject.getString(AppConstants.fieldPlate));
        motorcycleModelEdit.setText(taxistaObject.getString(AppConstants.fieldMotorcycleModel));
        // A missing year shows as empty text.
        yearEdit.setText(taxistaObject.getNumber(AppConstants.fieldYear) == null ? "" : String.valueOf(taxistaObject.getNumber(AppConstants.fieldYear)));
        // A license number is copied only when it is non-null, so an unset one leaves whatever
        // text the field already has.
        if (taxistaObject.getString(AppConstants.fieldLicenseNumber) != null)
            alvaraEdit.setText(taxistaObject.getString(AppConstants.fieldLicenseNumber));

        try {
            // fetchIfNeeded can throw ParseException, which is caught below. With no photo file
            // nothing is downloaded and the view keeps its current image.
            ParseFile fileObject = taxistaObject.fetchIfNeeded().getParseFile(AppConstants.fieldPhoto);
            if (fileObject != null) {
                fileObject.getDataInBackground(new GetDataCallback() {
                    public void done(byte[] data, ParseException e) {
                        if (e == null) {
                            // The downloaded bytes are decoded into a bitmap and shown. On a
                            // download error the callback does nothing.
                            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                            photoView.setImageBitmap(bmp);
                        }
                    }
                });
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not read, so a returned intent with the matching request code is enough. A
        // cancelled pick that returns no intent is skipped by the null check.
        if (requestCode == PICK_IMAGE_REQUEST && data != null) {

            try {
                Bitmap image = AppHelper.loadCorrectedBitmap
                        (getBaseContext(), data.getData());
                photoView.setImageBitmap(image);
                // The tag carries the bitmap to saveProfile, which compresses it to JPEG.
                photoView.setTag(image);
                photoChanged = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Keeps the default back behavior, unlike ContaActivity, which ignores back.
        super.onBackPressed();
    }


    @Override
    public int getSelectedMenuId() {
        // Returns 0, like the other account sub-screens apart from ContaActivity.
        return 0;
    }

}
