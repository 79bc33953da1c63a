/*
 * Lists the two load modes an AtlasMapSession can be created with.
 */
package fr.zalvilio.atlas.client;

enum AtlasMapLoadMode {
    LAZY,
    BRUTE
}
