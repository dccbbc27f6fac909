/*
 * Converts a Thrift sync or policy response into a single client-side result holder.
 * fromSyncResponse fills error, cursor, stream, streams, metadata and contents, while
 * fromPolicyResponse fills only error and timestamps, so the fields of the other kind stay null.
 * Nested Thrift values are wrapped in SyncCursor or StreamInfo when the source is non-null.
 */
package com.layer.transport.client;

import com.layer.transport.thrift.sync.Content;
import com.layer.transport.thrift.sync.Response;
import com.layer.transport.thrift.sync.Stream;
import com.layer.transport.thrift.sync.StreamMetadata;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SyncResponse {
    private ServiceError error;

    private SyncCursor cursor;
    private StreamInfo stream;
    private List<StreamInfo> streams;
    private StreamMetadata metadata;

    private Map<String, Date> timestamps;

    private Set<Content> contents;

    public ServiceError getError() {
        return error;
    }

    public SyncCursor getCursor() {
        return cursor;
    }

    public StreamInfo getStream() {
        return stream;
    }

    public List<StreamInfo> getStreams() {
        return streams;
    }

    public StreamMetadata getMetadata() {
        return metadata;
    }

    public Map<String, Date> getTimestamps() {
        return timestamps;
    }

    public Set<Content> getContents() {
        return contents;
    }

    //------------------------------------------------------------------------------------------------------------------

    private static List<StreamInfo> toStreams(Set<Stream> streams) {
        List<StreamInfo> result = new ArrayList<>();
        // Output order follows the set's iteration order; a null set would throw here, so the
        // caller checks for null first.
        for (Stream stream : streams) {
            result.add(new StreamInfo(stream));
        }
        return result;
    }

    private static Map<String, Date> toTimestamps(Map<String, Long> timestampsMillis) {
        Map<String, Date> result = new HashMap<>();
        // Each millisecond count becomes a Date under the same key; a null value would fail when
        // unboxed.
        for (String key : timestampsMillis.keySet()) {
            result.put(key, new Date(timestampsMillis.get(key)));
        }
        return result;
    }

    //--------------------------------------------------------------------------------------------------------------------
    // Builders

    public static SyncResponse fromSyncResponse(Response response) {
        SyncResponse result = new SyncResponse();

        // fromSyncError already maps a null error to null, so no check is needed here.
        result.error = ServiceError.fromSyncError(response.error);
        result.cursor = response.cursor == null ? null : new SyncCursor(response.cursor);
        result.stream = response.stream == null ? null : new StreamInfo(response.stream);
        result.streams = response.streams == null ? null : toStreams(response.streams);
        // metadata and contents are handed through as the Thrift objects themselves, unlike cursor
        // and stream.
        result.metadata = response.metadata;

        result.contents = response.getContents();

        return result;
    }

    public static SyncResponse fromPolicyResponse(com.layer.transport.thrift.policy.Response response) {
        SyncResponse result = new SyncResponse();

        result.error = response.error == null ? null : ServiceError.fromPolicyError(response.error);
        // Example: a timestamp of 1000 milliseconds becomes a Date one second after the epoch,
        // kept under the same key.
        result.timestamps = response.getTimestamps() == null ? null : toTimestamps(response.getTimestamps());

        return result;
    }
}
