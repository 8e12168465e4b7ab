package com.belrazo.binder.message;

/**
 * Has only the implicit no-argument constructor, so its type starts at 0.
 */
public class EmptyMessage extends Message2
{
}
