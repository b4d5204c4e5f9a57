// Stand-in for the Facebook SDK's GraphRequest: answers on the main looper, without a server.
// "me" with the local token gives the local user: id "1000001", email
// "facebook.user@example.local", name "Facebook User" (the fields asked for in "fields", else id
// and name). Any other request gets an error response.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, response -> {
            if (callback != null) callback.onCompleted(response.getJSONObject(), response);
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        // Builds the answer on the main looper without a network call; the SDK sends the request
        // over HTTP.
        new Handler(Looper.getMainLooper()).post(() -> {
            GraphResponse response = respond();
            if (callback != null) callback.onCompleted(response);
        });
    }

    private GraphResponse respond() {
        // Only GET of "me" with this stub's own token is answered; the SDK sends any path and
        // method to the server.
        if (httpMethod != HttpMethod.GET || !"me".equals(graphPath) || accessToken != AccessToken.LOCAL) {
            return new GraphResponse(null, new FacebookRequestError(
                    httpMethod + " " + graphPath + " is not served by the stand-in"));
        }
        String fields = parameters.getString("fields", "id,name");
        JSONObject me = new JSONObject();
        try {
            // Field names that this stub does not know are dropped without an error.
            for (String field : fields.split(",")) {
                switch (field.trim()) {
                    case "id": me.put("id", accessToken.getUserId()); break;
                    case "email": me.put("email", "facebook.user@example.local"); break;
                    case "name": me.put("name", "Facebook User"); break;
                    default: break;
                }
            }
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
        }
        return new GraphResponse(me, null);
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    /** A file or content resource sent as a request parameter, with its MIME type. */
    public static class ParcelableResourceWithMimeType<RESOURCE extends Parcelable> implements Parcelable {
        private final String mimeType;
        private final RESOURCE resource;

        public ParcelableResourceWithMimeType(RESOURCE resource, String mimeType) {
            this.mimeType = mimeType;
            this.resource = resource;
        }

        public String getMimeType() {
            return mimeType;
        }

        public RESOURCE getResource() {
            return resource;
        }

        @Override
        public int describeContents() {
            return CONTENTS_FILE_DESCRIPTOR;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(mimeType);
            out.writeParcelable(resource, flags);
        }
    }
}
