/*
 * Queues ContentProviderOperation objects in memory and sends them together to one provider
 * authority through a ContentResolver; callers add operations, may check size, then call execute.
 */
package br.com.cynorel.content;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.util.ArrayList;

public final class BatchOperation {

	private final ArrayList<ContentProviderOperation> operations;
	private ContentResolver resolver;
	private String authority;

	public BatchOperation(ContentResolver resolver, String authority) {
		this.resolver = resolver;		
		this.authority = authority;
        operations = new ArrayList<ContentProviderOperation>();
    }

    public int size() {
        return operations.size();
    }

    public void add(ContentProviderOperation cpo) {
        operations.add(cpo);
    }

    /**
     * Does nothing on an empty queue. The queue is cleared only after applyBatch returns, so if it
     * throws, the operations stay queued and the next execute sends them again.
     */
    public void execute() throws OperationApplicationException, RemoteException {
        if (operations.size() > 0) {
        	resolver.applyBatch(authority, operations);
            operations.clear();
        }
    }
}
