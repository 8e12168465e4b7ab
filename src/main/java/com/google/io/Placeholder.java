/*
 * Empty package-private class with no members.
 */
package com.google.io;

final class Placeholder {}
