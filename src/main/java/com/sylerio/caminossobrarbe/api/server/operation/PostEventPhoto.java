/*
 * Uploads one photo for one event by POST. Request turns the image file into a downsampled JPEG,
 * then encodes it as Base64 text. getURLPath puts the event id into the path, and the call uses
 * the session's auth headers. RequestAsyncTask runs requestPost with this operation's Response
 * type. getResponse reads the new photo's id from a reply header.
 */
package com.sylerio.caminossobrarbe.api.server.operation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.EventPhoto;
import com.sylerio.caminossobrarbe.api.server.Service;

import java.io.ByteArrayOutputStream;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

public class PostEventPhoto extends Operation {

    /**
     * Event the photo belongs to; it is only used to build the URL path.
     */
    Long eventId;

    public PostEventPhoto(Service service, BaseDialogManager dialogManager, Service.RequestHandler handler, int requestId, PostEventPhoto.Request request, Long eventId) {
        super(service, dialogManager, handler, requestId, request);
        this.eventId = eventId;
    }

    @Override
    RequestAsyncTask createAsyncTask() {
        return new RequestAsyncTask();
    }

    @Override
    PostEventPhoto.Response getResponse(ResponseEntity entity) {
        PostEventPhoto.Response response = new PostEventPhoto.Response();
        // With no entity or no header, eventPhotoId stays null; Long.valueOf throws
        // NumberFormatException if the first header value is not a whole number.
        if (entity!=null && entity.getHeaders().containsKey("X-sobrarbeRoutesApp-params")){
            response.eventPhotoId = Long.valueOf(entity.getHeaders().get("X-sobrarbeRoutesApp-params").get(0));
        }
        return response;
    }

    @Override
    protected HttpHeaders getHttpHeaders() {
        return mService.getAuthHttpHeaders();
    }

    @Override
    protected String getURLPath() {
        // The string resource is a format pattern whose placeholder takes the event id as text.
        String urlPath = String.format(mService.getAppContext().getString(R.string.service_api_post_event_photo_operation), eventId+"");
        return mService.baseUrl + "/" + urlPath;
    }


    private class RequestAsyncTask extends Operation.RequestAsyncTask {

        @Override
        protected Operation.Response request(String... strings) throws IllegalAccessException, InstantiationException {
            Object response = requestPost(this, Response.class, EventPhoto.class);

            if (response != null) {
                // A null result from requestPost is returned as null rather than cast.
                return (Response) response;
            }
            return null;
        }
    }


    public static class Request extends Operation.Request {

        /**
         * Every upload is sent under this fixed file name, whatever the source file was called.
         */
        String name = "image.jpg";

        @JsonProperty("data_content_type")
        String contentType;

        @JsonProperty("data")
        String dataBase64;

        /**
         * Length of the JPEG bytes before Base64 encoding, not of the encoded text.
         */
        long size;

        public Request(EventPhoto eventPhoto){
            // Get the dimensions of the bitmap
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();

            // With this flag set, decodeFile only fills outWidth and outHeight and allocates no
            // pixels, so the sample size can be chosen before the real decode.
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(eventPhoto.getPath(), bmOptions);

            // Determine how much to scale down the image
            bmOptions.inSampleSize = calculateInSampleSize(bmOptions, 1024, 1024);

            bmOptions.inJustDecodeBounds = false;
            // A second decode with the flag cleared loads the pixels at 1/inSampleSize of each
            // side.
            Bitmap bitmap = BitmapFactory.decodeFile(eventPhoto.getPath(), bmOptions);

            // Matches the JPEG format of the compressed data below.
            contentType = "image/jpeg";

            // Compress as JPEG and convert to base64
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // If the file cannot be decoded, nothing is written, so data is empty and size is 0.
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            }
            byte[] byteArrayImage = baos.toByteArray();

            // NO_WRAP keeps the Base64 text on one line, with no line breaks, for the JSON string.
            dataBase64 = Base64.encodeToString(byteArrayImage, Base64.NO_WRAP);
            size = byteArrayImage.length;
        }

        /**
         * For example, a 4000x3000 image with 1024x1024 requested gives ratios 2000 and 1500. At
         * 1, both are at least 1024, so the sample size doubles to 2. At 2, 1000 < 1024, so the
         * loop stops and the decode gives 2000x1500.
         */
        static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
            // Raw height and width of image
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            // Images within the requested size in both directions keep sample size 1, so they are
            // never scaled down.
            if (height > reqHeight || width > reqWidth) {

                final int heightRatio = height / 2;
                final int widthRatio = width / 2;

                // Largest power of two that keeps both dimensions at least
                // the requested height and width.
                while (heightRatio / inSampleSize >= reqHeight
                        && widthRatio / inSampleSize >= reqWidth) {
                    inSampleSize *= 2;
                }
            }

            return inSampleSize;
        }
    }

    public static class Response extends Operation.Response {
        public Long eventPhotoId;
    }

}
