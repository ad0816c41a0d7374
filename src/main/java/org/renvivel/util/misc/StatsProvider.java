package org.renvivel.util.misc;

/**
 * Interface for objects providing timing and size information
 */
public interface StatsProvider {
	
	public boolean canProvideStats() ;

	public long getStartTime() ;
	
	public long getSize() ;
	
	public int getNumElements() ;
}
