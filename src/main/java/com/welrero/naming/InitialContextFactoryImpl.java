package com.welrero.naming;

import org.osjava.sj.memory.MemoryContextFactory;

/**
 * The JNDI initial context factory that JDBCLoader names: an in-memory context, in which each
 * Host binds itself under "jdbc/" + its id.
 */
public class InitialContextFactoryImpl extends MemoryContextFactory {
}
