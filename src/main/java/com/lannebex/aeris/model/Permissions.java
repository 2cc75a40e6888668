/*
 * Holds per-feature access entries from the permissions reply, mostly Permission objects plus
 * nested map and interactive-layer settings. Gson fills the fields by their JSON names, which is
 * why the names use underscores, and any feature absent from the JSON leaves its field null.
 * getDefaults builds a fully allowed instance without any JSON.
 */
package com.lannebex.aeris.model;

public class Permissions {
    /**
     * Map limits: layer count, image size and the composite options allowed.
     */
    public LayerAccess maps;
    public Permission oauth2;
    public Permission stats;

    public Permission stats_hourly;
    public Permission advisories;
    public Permission convective_outlook;
    public Permission droughts_monitor;
    public Permission earthquakes;
    public Permission fires;
    public Permission fires_outlook;
    public Permission forecasts;
    public Permission graphics;
    public Permission indices;
    /**
     * Per-layer switches for interactive maps, with an overall allow flag.
     */
    public LayerPermissions interactive;
    public Permission lightning;
    public Permission normals;
    public Permission normals_stations;
    public Permission observations;
    @Deprecated
    public Permission observations_recent;
    public Permission observations_archive;
    public Permission observations_summary;
    public Permission places_poi;
    public Permission polaris_dealers;
    public Permission records;
    public Permission stormcells;
    public Permission stormcells_summary;
    public Permission stormreports;
    public Permission stormreports_summary;
    public Permission sunmoon;
    public Permission sunmoon_moonphases;
    public Permission threats;
    public Permission tides;
    public Permission tides_stations;

    /**
     * Returns a new instance in which every Permission field is allowed, the map allows 15 layers
     * at 5000 by 5000, every composite option is allowed and every interactive layer is switched
     * on.
     */
    public static Permissions getDefaults() {
        Permissions permissions = new Permissions();
        permissions.maps = new LayerAccess(true);
        // maxSize is reached through the class rather than the instance, so these dimensions are
        // shared by every LayerAccess and are not owned by this one.
        LayerAccess.Dimensions dimensions = LayerAccess.maxSize;
        dimensions.height = 5000;
        dimensions.width = 5000;
        LayerAccess layerAccess = permissions.maps;
        layerAccess.maxLayers = 15;
        // CompositeOptions and its option types are inner classes, so each has to be created
        // through its enclosing instance. Each must also exist before its allow flag is written,
        // otherwise that write throws NullPointerException, which fixes the order of the steps
        // below.
        layerAccess.compositeOptions = layerAccess.new CompositeOptions();
        LayerAccess.CompositeOptions compositeOptions = permissions.maps.compositeOptions;
        compositeOptions.opacity = compositeOptions.new Opacity();
        LayerAccess.CompositeOptions compositeOptions2 = permissions.maps.compositeOptions;
        compositeOptions2.opacity.allow = true;
        compositeOptions2.imageFilters = compositeOptions2.new ImageFilters();
        LayerAccess.CompositeOptions compositeOptions3 = permissions.maps.compositeOptions;
        compositeOptions3.imageFilters.allow = true;
        compositeOptions3.modifiers = compositeOptions3.new Modifiers();
        LayerAccess.CompositeOptions compositeOptions4 = permissions.maps.compositeOptions;
        compositeOptions4.modifiers.allow = true;
        compositeOptions4.blendModes = compositeOptions4.new BlendModes();
        permissions.maps.compositeOptions.blendModes.allow = true;
        // The interactive layers get the overall allow flag plus one flag for each kind of layer.
        permissions.interactive = new LayerPermissions();
        permissions.interactive.allow = true;
        permissions.interactive.advisories = true;
        permissions.interactive.currents = true;
        permissions.interactive.nexrad = true;
        permissions.interactive.radar = true;
        permissions.interactive.satellite = true;
        permissions.graphics = new Permission(true);
        permissions.observations = new Permission(true);
        permissions.forecasts = new Permission(true);
        permissions.fires = new Permission(true);
        permissions.sunmoon = new Permission(true);
        permissions.sunmoon_moonphases = new Permission(true);
        permissions.oauth2 = new Permission(true);
        permissions.advisories = new Permission(true);
        permissions.stormreports = new Permission(true);
        permissions.stormcells = new Permission(true);
        permissions.lightning = new Permission(true);
        permissions.records = new Permission(true);
        permissions.earthquakes = new Permission(true);
        permissions.normals = new Permission(true);
        permissions.normals_stations = new Permission(true);
        permissions.tides = new Permission(true);
        permissions.tides_stations = new Permission(true);
        // Set even though the field is deprecated, so code that reads it gets an allowed
        // Permission rather than null.
        permissions.observations_recent = new Permission(true);
        permissions.observations_archive = new Permission(true);
        permissions.observations_summary = new Permission(true);
        permissions.threats = new Permission(true);
        permissions.convective_outlook = new Permission(true);
        permissions.stormcells_summary = new Permission(true);
        permissions.fires_outlook = new Permission(true);
        permissions.droughts_monitor = new Permission(true);
        permissions.indices = new Permission(true);
        permissions.places_poi = new Permission(true);
        permissions.stormreports_summary = new Permission(true);
        permissions.polaris_dealers = new Permission(true);
        permissions.stats = new Permission(true);
        permissions.stats_hourly = new Permission(true);
        return permissions;
    }
}
