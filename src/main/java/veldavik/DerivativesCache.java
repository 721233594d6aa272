package veldavik;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Cache class used to store the derivatives that are found for a particular image checksum
 *
 */
public class DerivativesCache {
	// Estimated number of bytes a single derivative takes in the cache
	private final static int DERIVATIVE_BYTE_SIZE = 152;
	
	private int cacheSize = 20 * 1000 * 1000; // 20MB cache
	/**
	 * derivativesList holds checksums newest first; that order decides which entries survive a
	 * rebuild.
	 */
	private Hashtable<String, List<Derivative>> derivativesCache = new Hashtable<String, List<Derivative>>();
	private List<String> derivativesList = new ArrayList<String>();

	/**
	 * Constructor for the Cache class
	 */
	public DerivativesCache() {

	}

	public DerivativesCache(int cacheSize) {
		this.cacheSize = cacheSize;
	}

	/**
	 * Get the derivatives for the given checksum. The checksum is
	 * a checksum of the image the derivatives were found in
	 * @param checksum - the checksum
	 * @return List<Derivative>
	 */
	public List<Derivative> getDerivatives(String checksum) {
		// Returns the stored list itself; null when the checksum is absent.
		if (this.derivativesCache.containsKey(checksum)) {
			return this.derivativesCache.get(checksum);
		}
		else {
			return null;
		}
	}

	/**
	 * Put the given list of derivatives in the cache for the given checksum
	 * @param checksum
	 * @param theDerivatives
	 */
	public void putDerivatives(String checksum, List<Derivative> theDerivatives) {
		
		// A checksum already present is neither replaced nor moved to the front; a null checksum
		// is ignored.
		if ((null != checksum) && (!this.derivativesCache.containsKey(checksum))) {
			// New tables start with the new entry, then older entries are copied newest first
			// while the estimated size is under cacheSize; the rest are dropped. The size is
			// checked before each copy, so the total can pass cacheSize by one entry, and a new
			// list over cacheSize is kept alone.
			Hashtable<String, List<Derivative>> newDerivativesCache = new Hashtable<String, List<Derivative>>();
			List<String> newDerivativesList = new ArrayList<String>();			
			
			newDerivativesCache.put(checksum, theDerivatives);
			newDerivativesList.add(checksum);
			
			int newCacheSize = DERIVATIVE_BYTE_SIZE * theDerivatives.size();
			
			for (int i = 0; i < this.derivativesList.size() && newCacheSize < this.cacheSize; i++) {
				String derivativeChecksum = this.derivativesList.get(i);
				List<Derivative> derivatives = this.derivativesCache.get(derivativeChecksum);
				
				if (derivatives != null) {
					newDerivativesCache.put(derivativeChecksum, derivatives);
					newDerivativesList.add(derivativeChecksum);
					
					newCacheSize = newCacheSize + DERIVATIVE_BYTE_SIZE * derivatives.size();
				}
			}
			this.derivativesCache = newDerivativesCache;
			this.derivativesList = newDerivativesList;
		}		
	}
}
