/*
 * The kinds of library a source can be, stored by name in index files.
 */
package ss.sources;

public enum SourceKind {
	kKindUnknown, kKindIPod, kITunesLibrary, kAppleMusic, kKindXML, kKindDiskLibrary, kHeadless, kKindNetworkOther, kKindNetworkSuperSync, kCloud
}
