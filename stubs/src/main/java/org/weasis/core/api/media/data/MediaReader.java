/*
 * Has only the URI method; the Weasis reader has many more.
 */
package org.weasis.core.api.media.data;

import java.net.URI;

/** Stand-in for the host's media reader: the file an element was read from. */
public interface MediaReader {

  URI getUri();
}
