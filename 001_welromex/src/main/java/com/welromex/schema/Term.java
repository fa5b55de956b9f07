package com.welromex.schema;

import java.io.Serializable;

/**
 * A term in a content model: the thing that a particle contains, which is an element declaration,
 * a wildcard, or a model group. The compiled finite state machine of a complex type labels its
 * transitions with terms.
 */

public interface Term extends Serializable {
}
