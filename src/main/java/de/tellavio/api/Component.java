package de.tellavio.api;

/**
 * Base class of the components loaded from the tellavio server
 */
public class Component {
}
