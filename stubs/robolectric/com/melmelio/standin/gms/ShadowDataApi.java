package com.melmelio.standin.gms;

import android.net.Uri;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.PutDataRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.Map;

/**
 * Robolectric shadow of the DataApi that Wearable.DataApi holds (play-services-wearable 17.1.0,
 * class wearable.internal.zzcj), standing in for the Wear data layer of Google Play services:
 * putDataItem keeps the item's data under its path in the PlayServices stand-in, where a run reads
 * it back with PlayServices.getDataMap(path), e.g. "/home". A client that is not connected gets
 * API_NOT_CONNECTED and nothing is kept.
 */
@Implements(className = "com.google.android.gms.wearable.internal.zzcj", isInAndroidSdk = false)
public class ShadowDataApi {

    @Implementation
    public PendingResult<DataApi.DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        if (!client.isConnected()) {
            return new PlayServices.Ready<DataApi.DataItemResult>(new Item(null, null, new Status(CommonStatusCodes.API_NOT_CONNECTED)));
        }
        PlayServices.putDataItem(request.getUri().getPath(), request.getData());
        return new PlayServices.Ready<DataApi.DataItemResult>(new Item(request.getUri(), request.getData(), Status.RESULT_SUCCESS));
    }

    /** The data item as the service answers it after a put. */
    private static final class Item implements DataApi.DataItemResult, DataItem {
        private final Uri uri;
        private byte[] data;
        private final Status status;

        Item(Uri uri, byte[] data, Status status) {
            this.uri = uri;
            this.data = data;
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public DataItem getDataItem() {
            return status.isSuccess() ? this : null;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public DataItem setData(byte[] data) {
            this.data = data;
            return this;
        }

        @Override
        public Map<String, DataItemAsset> getAssets() {
            return Collections.emptyMap();
        }

        @Override
        public DataItem freeze() {
            return this;
        }

        @Override
        public boolean isDataValid() {
            return true;
        }
    }
}
