/*
 * Turns collections of content into Base64 strings of their local storage ids, and rebuilds them
 * by looking each id up through a Queryable; whole objects can also be written and read with Java
 * serialization. Each write method has a matching read method, and the read side must consume the
 * stream in exactly the order the write side produced it. The write methods log and return null on
 * IOException instead of throwing.
 */
package com.syvatro.staug.library.operation;

import android.util.Base64;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.model.Content;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utilities for saving things via persistent object out and in again.
 */
@Singleton
public class PersistenceUtils {

    @Inject
    public PersistenceUtils() {
    }

    /**
     * Reads a persisted object collection back in to an object
     * @param inputStream the input stream
     * @param collection the object we'll populate
     * @param queryable the queryable which can retrieve our objects
     */
    public <T> void readPersistedObjectCollection(ObjectInputStream inputStream, Collection<T> collection, Queryable<T> queryable) throws IOException, SQLException {
        // The stream layout is an int count followed by that many UTF ids, as written for one
        // collection by writeObjectCollectionsForPersistence.
        int numberOfItems = inputStream.readInt();
        for (int i=0; i<numberOfItems; i++) {
            String folioPartId = inputStream.readUTF();
            T folioPart = queryable.queryForId(folioPartId);

            // Missing ids are logged and skipped, but their bytes are still consumed, so the
            // stream stays aligned; for ids a, b and c with b missing, the collection gains a and
            // c.
            if (folioPart != null) {
                collection.add(folioPart);
            } else {
                DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: " + folioPartId);
            }
        }
    }

    public String writeObjectCollectionsForPersistence(Iterable<? extends Collection<? extends Content<?>>> collections) throws IOException {
        String base64Collections = null;

        try {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            ObjectOutputStream objOutStream = new ObjectOutputStream(outStream);

            // One count-plus-ids block is written per collection with no overall count, so the
            // reader must call readPersistedObjectCollection once per collection, in the same
            // order.
            for (Collection<? extends Content<?>> toSerialize : collections) {
                // Locks each collection while its size and ids are written, so code that also
                // synchronizes on it cannot change it between the size and the ids.
                synchronized (toSerialize) {
                    objOutStream.writeInt(toSerialize.size());
                    for (Content<?> partToWrite : toSerialize) {

                        objOutStream.writeUTF(partToWrite.getLocalStorageId());
                    }
                }
            }

            objOutStream.close();
            // The object stream is closed first so its buffered bytes reach outStream before they
            // are encoded.
            base64Collections = Base64.encodeToString(outStream.toByteArray(), Base64.DEFAULT);
            outStream.close();
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
        }

        return base64Collections;
    }

    /**
     * Reads a persisted object map back in to an object
     * @param inputStream the input stream
     * @param map the object we'll populate
     * @param queryable the queryable which can retrieve our objects
     */
    public <T> void readPersistedObjectMap(ObjectInputStream inputStream, Map<String, ArrayList<T>> map, Queryable<T> queryable) throws IOException, SQLException {
        // The layout is an int entry count, then for each entry an int part count, the UTF key and
        // that many UTF ids, matching writeObjectMapForPersistence.
        int expectedMaps = inputStream.readInt();

        for (int i = 0; i < expectedMaps; i++) {
            int numberOfParts = inputStream.readInt();
            String folioCategoryId = inputStream.readUTF();
            ArrayList<T> newFolioParts = new ArrayList<T>();

            for (int j = 0; j < numberOfParts; j++) {
                String folioPartId = inputStream.readUTF();

                T folioPart = queryable.queryForId(folioPartId);

                if (folioPart != null) {
                    newFolioParts.add(folioPart);
                } else {
                    DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: " + folioPartId);
                }
            }

            // Each key gets a new list that replaces any list already stored under it, even when
            // every id was missing and the list is empty.
            map.put(folioCategoryId, newFolioParts);
        }
    }

    public String writeObjectMapForPersistence(Map<String, ? extends Collection<? extends Content<?>>> categories) throws IOException {
        String base64Categories = null;
        ByteArrayOutputStream outStream;

        try {
            outStream = new ByteArrayOutputStream();
            ObjectOutputStream objOutStream = new ObjectOutputStream(outStream);
            objOutStream.writeInt(categories.size());

            for (Map.Entry<String, ? extends Collection<? extends Content<?>>> entry : categories.entrySet()) {
                // Synchronizes on the Map.Entry object, so it excludes only code that locks that
                // same entry, not the map or the list.
                synchronized (entry) {
                    Collection<? extends Content<?>> parts = entry.getValue();
                    // The part count is written before the key, the order in which
                    // readPersistedObjectMap reads them back.
                    objOutStream.writeInt(parts.size());
                    objOutStream.writeUTF(entry.getKey());
                    for (Content<?> part : parts) {
                        objOutStream.writeUTF(part.getLocalStorageId());
                    }

                }
            }

            objOutStream.close();
            base64Categories = Base64.encodeToString(outStream.toByteArray(), Base64.DEFAULT);
            outStream.close();
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
        }

        return base64Categories;
    }

    /**
     * ClassNotFoundException is logged and yields null; IOException propagates to the caller.
     */
    public Object readPersistedObject(ObjectInputStream inputStream) throws IOException {
        Object object = null;

        try {
            object = inputStream.readObject();
            if (object == null) {
                DpsLog.e(DpsLogCategory.DATABASE, "Read object return null");
            }
        } catch (ClassNotFoundException e) {
            DpsLog.e(DpsLogCategory.DATABASE, "ClassNotFoundException: There was a problem de-serializing the content ");
        }

        return object;
    }

    public <T> String writeObjectForPersistence(T toPersist) throws IOException {
        String persistedString = null;

        try {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            ObjectOutputStream objOutStream = new ObjectOutputStream(outStream);
            // The object must be Serializable; otherwise writeObject throws
            // NotSerializableException, an IOException, and the method returns null.
            objOutStream.writeObject(toPersist);
            objOutStream.close();
            persistedString = Base64.encodeToString(outStream.toByteArray(), Base64.DEFAULT);
            outStream.close();

        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the content");
        }

        return persistedString;
    }
}
