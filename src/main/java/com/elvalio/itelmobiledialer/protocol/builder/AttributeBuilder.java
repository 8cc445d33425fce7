/*
 * An empty final class; it declares no fields or methods.
 */
package com.elvalio.itelmobiledialer.protocol.builder;

public final class AttributeBuilder {
}
