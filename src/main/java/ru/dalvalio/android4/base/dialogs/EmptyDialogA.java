/*
 * Declares an empty final class with no members or behavior.
 */
package ru.dalvalio.android4.base.dialogs;

public final class EmptyDialogA {
}
