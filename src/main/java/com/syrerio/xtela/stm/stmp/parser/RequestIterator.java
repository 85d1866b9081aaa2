/*
 * Holds STMRequest objects in insertion order and hands them out as an Enumeration that removes
 * each one as it returns it, so a full pass leaves the iterator empty.
 */
package com.syrerio.xtela.stm.stmp.parser;

import com.syrerio.xtela.stm.stmp.transaction.STMRequest;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Consuming enumeration over queued requests.
 */
public class RequestIterator implements Enumeration, Cloneable {

	// ---- Attributes ---- //

	private Vector theRequests;

	public RequestIterator() {
		super();

		theRequests = new Vector();
	}

	// ---- implementation from Enumeration interface ---- //

	public boolean hasMoreElements() {

		return theRequests.size() > 0;
	}

	public Object nextElement() {
		// Elements are taken from the front: after adding A and then B, nextElement returns A and
		// the size drops to 1.
		if (theRequests.size() <= 0) {
			throw new NoSuchElementException("No more elements are available.");
		} else {
			STMRequest req = (STMRequest) theRequests.elementAt(0);
			theRequests.removeElementAt(0);

			return req;
		}
	}

	public void addRequest(STMRequest request) {

		theRequests.addElement(request);
	}

	/**
	 * clones the recipient, cloning each remaining request, and returns it
	 */
	public Object clone() {
		RequestIterator clonedIt = new RequestIterator();

		// Locking the vector keeps it steady during the copy against other synchronized Vector
		// calls; each request is cloned, so draining the copy removes nothing from this iterator.
		synchronized (theRequests) {
			for (int i = 0; i < theRequests.size(); i++) {
				clonedIt
						.addRequest((STMRequest) ((STMRequest) theRequests.elementAt(i))
								.clone());
			}

			return clonedIt;
		}
	}
}
