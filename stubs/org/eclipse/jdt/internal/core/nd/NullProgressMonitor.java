// Stand-in for a JDT class missing from the served jdt.core release: the progress monitor Nd.acquireWriteLock takes.
package org.eclipse.jdt.internal.core.nd;

public class NullProgressMonitor extends org.eclipse.core.runtime.NullProgressMonitor {}
