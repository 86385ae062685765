/*
 * Reads serialized objects while giving each class descriptor from the stream the serial version
 * UID of the matching local class, so objects written under a different UID can still be read.
 * ObjectInputStream calls readClassDescriptor for every class descriptor it meets; the override
 * reads the descriptor, loads the class by name, compares the two UIDs and, if they differ, writes
 * the local UID into the descriptor by reflection. Any failure is logged and the descriptor is
 * returned as read.
 */
package com.xk72.charles.export;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.util.logging.Logger;

public final class SessionObjectInputStream extends ObjectInputStream {
	private static final Logger LOG = Logger.getLogger("com.xk72.charles.export.SerializedSessionImporter");

	public SessionObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

	@Override
	protected final ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
		ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();
		Class<?> localClass;
		try {
			// If no local class has this name, the failure is only logged here and the unchanged
			// descriptor is returned.
			localClass = Class.forName(resultClassDescriptor.getName());
		} catch (ClassNotFoundException e) {
			LOG.severe("No local class for " + resultClassDescriptor.getName() + ": " + e);
			return resultClassDescriptor;
		}
		// lookup returns null for a class that is not Serializable, and then no UID is compared.
		ObjectStreamClass localClassDescriptor = ObjectStreamClass.lookup(localClass);
		if (localClassDescriptor != null) {
			long localSUID = localClassDescriptor.getSerialVersionUID();
			long streamSUID = resultClassDescriptor.getSerialVersionUID();
			// Overwrite the stream's serial version UID with the local one so the mismatch is tolerated
			if (streamSUID != localSUID)
				try {
					// This relies on ObjectStreamClass having a private field named suid that
					// reflection may write; otherwise one of the caught exceptions is logged and
					// the stream's own UID remains.
					Field f = resultClassDescriptor.getClass().getDeclaredField("suid");
					f.setAccessible(true);
					f.set(resultClassDescriptor, Long.valueOf(localSUID));
				} catch (NoSuchFieldException e) {
					LOG.severe("Failed to doctor resultClassDescriptor: " + e);
				} catch (SecurityException e) {
					LOG.severe("Failed to doctor resultClassDescriptor: " + e);
				} catch (IllegalArgumentException e) {
					LOG.severe("Failed to doctor resultClassDescriptor: " + e);
				} catch (IllegalAccessException e) {
					LOG.severe("Failed to doctor resultClassDescriptor: " + e);
				}
		}
		return resultClassDescriptor;
	}
}
