// Stand-in for the health-data store SDK's data resolver, written from this app's callers.
// It inserts into, reads, updates and deletes from the store's in-memory data.
package com.samsung.android.sdk.healthdata;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class HealthDataResolver {

    public static class Filter {
        private final String mProperty;
        private final Object mValue;

        private Filter(String property, Object value) {
            mProperty = property;
            mValue = value;
        }

        /** Records whose property equals value. */
        public static Filter eq(String property, Object value) {
            return new Filter(property, value);
        }

        boolean matches(HealthData data) {
            return Objects.equals(data.mValues.get(mProperty), mValue);
        }
    }

    public static class InsertRequest {
        private final String mDataType;
        private final List<HealthData> mData = new ArrayList<>();

        private InsertRequest(String dataType) {
            mDataType = dataType;
        }

        public void addHealthData(HealthData data) {
            mData.add(data);
        }

        public static class Builder {
            private String mDataType;

            public Builder setDataType(String dataType) {
                mDataType = dataType;
                return this;
            }

            public InsertRequest build() {
                return new InsertRequest(mDataType);
            }
        }
    }

    public static class ReadRequest {
        private final String mDataType;
        private final Filter mFilter;

        private ReadRequest(String dataType, Filter filter) {
            mDataType = dataType;
            mFilter = filter;
        }

        public static class Builder {
            private String mDataType;
            private Filter mFilter;

            public Builder setDataType(String dataType) {
                mDataType = dataType;
                return this;
            }

            /** Every property is read back, whichever are named. */
            public Builder setProperties(String[] properties) {
                return this;
            }

            public Builder setFilter(Filter filter) {
                mFilter = filter;
                return this;
            }

            public ReadRequest build() {
                return new ReadRequest(mDataType, mFilter);
            }
        }
    }

    /** The records read. */
    public static class ReadResult extends HealthResultHolder.BaseResult implements Iterable<HealthData> {
        private final List<HealthData> mData;

        ReadResult(List<HealthData> data) {
            super(STATUS_SUCCESSFUL, data.size());
            mData = data;
        }

        @Override
        public Iterator<HealthData> iterator() {
            return mData.iterator();
        }
    }

    public static class UpdateRequest {
        private final String mDataType;
        private final Filter mFilter;
        private final HealthData mData;

        private UpdateRequest(String dataType, Filter filter, HealthData data) {
            mDataType = dataType;
            mFilter = filter;
            mData = data;
        }

        public static class Builder {
            private String mDataType;
            private Filter mFilter;
            private HealthData mData;

            public Builder setDataType(String dataType) {
                mDataType = dataType;
                return this;
            }

            public Builder setFilter(Filter filter) {
                mFilter = filter;
                return this;
            }

            /** The values written into every matching record. */
            public Builder setHealthData(HealthData data) {
                mData = data;
                return this;
            }

            public UpdateRequest build() {
                return new UpdateRequest(mDataType, mFilter, mData);
            }
        }
    }

    /** Deletes every record of its data type. */
    public static class DeleteRequest {
        private final String mDataType;

        private DeleteRequest(String dataType) {
            mDataType = dataType;
        }

        public static class Builder {
            private String mDataType;

            public Builder setDataType(String dataType) {
                mDataType = dataType;
                return this;
            }

            public DeleteRequest build() {
                return new DeleteRequest(mDataType);
            }
        }
    }

    /**
     * Store and handler are both ignored here. The library delivers each request's result through
     * the given handler, while this stub answers synchronously inside insert, read, update and
     * delete.
     */
    public HealthDataResolver(HealthDataStore store, Handler handler) {
    }

    /**
     * No permission is checked by any request here, unlike the library, which throws a
     * SecurityException for a data type the app has no permission for.
     */
    public HealthResultHolder<HealthResultHolder.BaseResult> insert(InsertRequest request) {
        synchronized (HealthDataStore.sData) {
            // The caller's own HealthData objects are stored, and read and update return and
            // change those same objects. The library's store keeps copies of inserted data and
            // adds fields of its own, such as a data uuid.
            HealthDataStore.sData.computeIfAbsent(request.mDataType, type -> new ArrayList<>()).addAll(request.mData);
        }
        return success(request.mData.size());
    }

    public HealthResultHolder<ReadResult> read(ReadRequest request) {
        return new HealthResultHolder<>(new ReadResult(find(request.mDataType, request.mFilter)));
    }

    public HealthResultHolder<HealthResultHolder.BaseResult> update(UpdateRequest request) {
        List<HealthData> found = find(request.mDataType, request.mFilter);
        synchronized (HealthDataStore.sData) {
            for (HealthData data : found) {
                data.mValues.putAll(request.mData.mValues);
            }
        }
        return success(found.size());
    }

    public HealthResultHolder<HealthResultHolder.BaseResult> delete(DeleteRequest request) {
        List<HealthData> removed;
        synchronized (HealthDataStore.sData) {
            removed = HealthDataStore.sData.remove(request.mDataType);
        }
        return success(removed == null ? 0 : removed.size());
    }

    private static List<HealthData> find(String dataType, Filter filter) {
        List<HealthData> found = new ArrayList<>();
        synchronized (HealthDataStore.sData) {
            for (HealthData data : HealthDataStore.sData.getOrDefault(dataType, new ArrayList<>())) {
                if (filter == null || filter.matches(data)) {
                    found.add(data);
                }
            }
        }
        return found;
    }

    private static HealthResultHolder<HealthResultHolder.BaseResult> success(int count) {
        return new HealthResultHolder<>(new HealthResultHolder.BaseResult(
                HealthResultHolder.BaseResult.STATUS_SUCCESSFUL, count));
    }
}
