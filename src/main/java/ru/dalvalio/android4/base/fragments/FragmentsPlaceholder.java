/*
 * Empty final class in the fragments package, with no fields, methods or behaviour.
 */
package ru.dalvalio.android4.base.fragments;

public final class FragmentsPlaceholder {}
