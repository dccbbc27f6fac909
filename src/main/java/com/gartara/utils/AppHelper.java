/*
 * Static helpers used across the app: modal dialogs, date parsing and arithmetic, text extraction
 * from chat messages, phone and SMS intents, the jump to the update screen, photo loading that
 * shrinks and rotates images from a content URI, ride-status labels, a directions URL builder and
 * a "1"/"0" boolean encoding. The methods share no state; loadCorrectedBitmap relies on
 * getImageOrientation, and booleanToFlag with isFlagTrue forms the flag format that
 * SessionPreferences stores.
 */
package com.gartara.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import com.layer.sdk.messaging.Message;
import com.layer.sdk.messaging.MessagePart;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.gartara.ui.UpdateAppAcitvity;

import org.apache.commons.lang3.time.DateUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class AppHelper {

    /**
     * The dialog cannot be cancelled, so Back or an outside touch cannot dismiss it. The only way
     * out is Ok, which finishes the activity and then ends the whole process with System.exit(0).
     */
    public static void showFatalDialog(final Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                activity.finish();
                System.exit(0);
            }
        });
        builder.show();
    }

    /**
     * Back and outside touches are blocked, and the single neutral button only dismisses the
     * dialog. showCancelableDialog below differs only in setCancelable(true).
     */
    public static void showDialog(final Context context, String title, String message, String button) {

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
        dlgAlert.setTitle(title);
        dlgAlert.setMessage(message)
                .setCancelable(false)

                .setNeutralButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });

        AlertDialog alert = dlgAlert.create();


        alert.show();
    }

    public static void showCancelableDialog(final Context context, String title, String message, String button) {

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
        dlgAlert.setTitle(title);
        dlgAlert.setMessage(message)
                .setCancelable(true)

                .setNeutralButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });

        AlertDialog alert = dlgAlert.create();


        alert.show();
    }

    /**
     * Parses with the default locale's default date style. On a ParseException the stack trace is
     * printed and the Date built above, the current date and time, is returned instead.
     */
    public static Date parseDate(String dateAsString) {
        Date date = new Date();
        DateFormat df = DateFormat.getDateInstance();

        try {
            date = df.parse(dateAsString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;

    }

    public static Date now() {
        return new Date();
    }

    /**
     * DateUtils.addDays returns a new Date shifted by whole calendar days. A negative count moves
     * back, so -7 gives the same time one week ago.
     */
    public static Date getDateAfterDays(int days) {
        Date today = new Date();

        return DateUtils.addDays(today, days);
    }


    /**
     * Every text/plain part, with the MIME type matched ignoring case, is decoded as UTF-8 and
     * followed by a newline, so parts "Hi" and "Bye" give "Hi\nBye\n". A message with no text part
     * yields an empty string. Every Java runtime must support UTF-8, so the empty catch is not
     * expected to run.
     */
    public static String extractTextFromMessage(Message message) {
        String text = "";
        List<MessagePart> parts = message.getMessageParts();

        for (int i = 0; i < message.getMessageParts().size(); i++) {

            if (parts.get(i).getMimeType().equalsIgnoreCase("text/plain")) {
                try {
                    text += new String(parts.get(i).getData(), "UTF-8")+"\n";
                } catch (UnsupportedEncodingException e) {
                }
            }
        }

        return text;
    }

    /**
     * A 10- or 11-character number loses its first two characters before dialing, so "1234567890"
     * becomes "34567890"; any other length is dialed as given. ACTION_CALL places the call
     * directly rather than opening the dialer, and NEW_TASK lets a non-activity context start it.
     */
    public static void callPhone(Context context, String phone) {

        String phoneToCall = phone;

        if (phone.length() == 11 || phone.length() == 10) {
            phoneToCall = phone.substring(2, phone.length());
        }


        Intent intent = new Intent(Intent.ACTION_CALL).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("tel:" + phoneToCall));

        context.startActivity(intent);

    }

    /**
     * Opens the messaging app addressed through an sms: URI. Unlike callPhone, the number is used
     * unchanged.
     */
    public static void sendSms(Context context, String phone) {

        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"+phone)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(smsIntent);


    }

    /**
     * The calling activity is finished right after the start, so it does not remain beneath the
     * update screen.
     */
    public static void openUpdateScreen(Activity activity) {

        Intent intent = new Intent(activity, UpdateAppAcitvity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.getBaseContext().startActivity(intent);
        activity.finish();
    }

    /**
     * Decodes the image, downsampled when its upright width or height exceeds 500 pixels, and
     * rotates it by the media store orientation. It then re-encodes the result and decodes it
     * again. The stream is opened twice because the first pass reads only the bounds and is
     * closed.
     */
    public static Bitmap loadCorrectedBitmap(Context context, final Uri selectedImage) throws IOException {
        InputStream imageStream = context.getContentResolver().openInputStream(selectedImage);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the decoder fills outWidth and outHeight, allocates no
        // pixels and returns null.
        options.inJustDecodeBounds = true;
        Bitmap image = BitmapFactory.decodeStream(imageStream, null, options);
        imageStream.close();

        int origWidth = 0;
        int origHeight = 0;
        final int orientation = getImageOrientation(context, selectedImage);
        // A 90 or 270 degree rotation swaps the sides, so the size check uses the dimensions the
        // image will have after rotation.
        if (orientation == 90 || orientation == 270) {
            origWidth = options.outHeight;
            origHeight = options.outWidth;
        } else {
            origWidth = options.outWidth;
            origHeight = options.outHeight;
        }

        imageStream = context.getContentResolver().openInputStream(selectedImage);
        // The sample size is the larger side ratio truncated to an int. For example, 2000x1500
        // gives max(4.0, 3.0) = 4, about 500x375; 1200x800 gives 2.4, truncated to 2, about
        // 600x400.
        if (origWidth > 500 || origHeight > 500) {
            float resizeWidth = origWidth / (float) 500;
            float resizeHeight = origHeight / (float) 500;
            float resize = Math.max(resizeWidth, resizeHeight);
            BitmapFactory.Options resizeOptions = new BitmapFactory.Options();
            resizeOptions.inSampleSize = (int) resize;
            image = BitmapFactory.decodeStream(imageStream, null, resizeOptions);
        } else {
            image = BitmapFactory.decodeStream(imageStream);
        }

        imageStream.close();

        // Rotation is skipped for 0 and for the -1 that getImageOrientation returns when the query
        // does not yield exactly one row.
        if (orientation > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);

            image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
        }



        String fileExtension = context.getContentResolver().getType(selectedImage);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // Only the PNG and JPEG MIME types are compressed into the buffer, both at quality 100.
        if (fileExtension.equals("image/png")) {
            image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } else if (fileExtension.equals("image/jpg") || fileExtension.equals("image/jpeg")) {
            image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        }


        byte[] bitmapData = stream.toByteArray();
        stream.close();

        return BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
    }

    /**
     * Returns the orientation column in degrees when the query yields exactly one row, otherwise
     * -1. The cursor is closed on both paths.
     */
    public static int getImageOrientation(Context context, final Uri selectedImage) {
        Cursor cursor = context.getContentResolver().query(selectedImage,
                new String[]{MediaStore.Images.ImageColumns.ORIENTATION},
                null, null, null);

        if (cursor.getCount() != 1) {
            cursor.close();
            return -1;
        }

        cursor.moveToFirst();
        int orientation = cursor.getInt(0);
        cursor.close();
        return orientation;
    }

    /**
     * Labels exist only for the driver-cancelled, finished, not-finished and passenger-cancelled
     * ids. The requested, accepted and in-progress ids, and any unknown id, give an empty string.
     */
    public static String describeRideStatus(String statusId) {

        if (statusId.equals(RideStatus.statusIdDriverCancelled))
            return "Mototaxista Cancelou";
        else if (statusId.equals(RideStatus.statusIdFinished))
            return "Corrida Finalizada";
        else if (statusId.equals(RideStatus.statusIdNotFinished))
            return "Não finalizada";
        else if (statusId.equals(RideStatus.statusIdPassengerCancelled))
            return "Passageiro Cancelou";

        return "";
    }

    /**
     * Coordinates are joined through Double.toString, so an origin of (-3.1, -60.0) becomes
     * "origin=-3.1,-60.0" in the JSON directions request.
     */
    public static String buildDirectionsUrl(LatLng origin, LatLng destination) {

        // Origin of route
        String str_origin = "origin="+origin.getLatitude()+","+origin.getLongitude();

        // Destination of route
        String str_destination = "destination="+destination.getLatitude()+","+destination.getLongitude();


        // Sensor disabled
        String sensor = "sensor=false";

        // Building the parameters to the web service
        String parameters = str_origin+"&"+str_destination+"&"+sensor;

        // Output format
        String output = "json";

        // Building the url to the web service
        String url = "https://maps.googleapis.com/maps/api/directions/"+output+"?"+parameters;

        return url;
    }

    /**
     * isFlagTrue is the inverse of this method and treats only the exact string "1" as true. So
     * "true" or " 1" read as false, and a null flag throws NullPointerException.
     */
    public static String booleanToFlag(boolean value) {
        return (value) ? "1" : "0";
    }

    public static boolean isFlagTrue(String flag) {
        return flag.equals("1");
    }
}
