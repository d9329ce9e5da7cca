// Stand-in for the application server's asynchronous beans API (only what the code calls).
package com.ibm.websphere.asynchbeans;

public interface Work extends Runnable {
	void release();
}
