package net.mivorio.dev24266.app204666;

/**
 * <p>
 * Type tags for different types of data sources.
 * </p>
 */
public enum DataSourceType {
	/**
	 * No type assigned - the specific data source type is unknown.
	 */
	NONE,

	/**
	 * The data source instance is a file descriptor.
	 * 
	 * @see java.io.FileDescriptor
	 */
	FILE_DESCRIPTOR,

	/**
	 * The data source instance is a string containing a file path or URL.
	 * 
	 * @see String
	 */
	PATH_OR_URL,

	/**
	 * The data source instance is an {@link android.net.Uri}.
	 * 
	 * @see android.net.Uri
	 */
	CONTENT_URI;
}
