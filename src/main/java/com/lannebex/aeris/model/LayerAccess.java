/*
 * Holds layer access rights, including layer limits and nested composite option flags, and answers
 * per-layer checks. The layers field is typed Object, and each check casts it to Gson's
 * LinkedTreeMap, looks up the entry by id, and reads either its allow flag or its modifiers list.
 */
package com.lannebex.aeris.model;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

public class LayerAccess {
	public boolean allow;
	public int maxLayers;
	/**
	 * Static, so each constructor call replaces the single Dimensions shared by all instances.
	 */
	public static Dimensions maxSize;
	public class Dimensions {
		public int width;
		public int height;		
	}
	
	// Composite Layer Options
	public class CompositeOptions {
		public BlendModes blendModes;
		public Opacity opacity;
		public ImageFilters imageFilters;
		public Modifiers modifiers;

		public class Modifiers {
			public boolean allow;
		}
		public class ImageFilters {
			public boolean allow;
		}
		public class Opacity {
			public boolean allow;
		}
		public class BlendModes {
			public boolean allow;
		}
	}
	
	public Object layers;
	public CompositeOptions compositeOptions;
	
	public LayerAccess(boolean isAllowed) {
		allow = isAllowed;
		maxSize = new Dimensions();
	}
	
	// Layer Access
	public boolean hasLayerAccess(String layerID) {
		Boolean hasAccess = false;
		@SuppressWarnings("rawtypes")
		LinkedTreeMap layerResults;
		
		// Missing or malformed layer entries are treated as allowed
		try {
			// An entry like {allow: false} yields false, while {allow: true} yields true.
			layerResults = (LinkedTreeMap)((LinkedTreeMap)layers).get(layerID);
			if ((Boolean) layerResults.get("allow")) {
				hasAccess = true;
			}
		}
		catch (Exception e) {
			hasAccess = true;
		}		
		
		return hasAccess;
	}
	
	// Modifier Option Access
	public boolean hasModifierOptionAccess(String ID, String str) {
		Boolean hasAccess = false;
		
		try {
			LinkedTreeMap layerResults = (LinkedTreeMap)((LinkedTreeMap)layers).get(ID);
			ArrayList<?> modifiersList = (ArrayList<?>) layerResults.get("modifiers");
			
			// A wildcard entry allows every modifier option
			for (int i = 0; i < modifiersList.size(); i++) {
				if (modifiersList.get(i).equals("*")) {
					hasAccess = true;
					break;
				}
			}
			
			if (!hasAccess) {
				// Otherwise if the modifiers list has the modifier option and the flag is true, then allow
				for (int i = 0; i < modifiersList.size(); i++) {
					if (modifiersList.get(i).equals(str)) {
						// The "true" flag can be any element of the same list: ["snow", "true"]
						// allows "snow", while ["snow"] alone denies it.
						for (int j = 0; j < modifiersList.size(); j++) {
							if (modifiersList.get(j).equals("true")) {
								hasAccess = true;
								break;
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			// Any exception, such as a missing entry or a null modifiers list, grants access as in
			// hasLayerAccess.
			hasAccess = true;
		}		
		
		return hasAccess;
	}
}
