/*
 * Five fixed identifiers; their ordinals follow the declaration order, so reordering them changes
 * ordinal values.
 */
package ru.obvevex.mydiary.fragment;

public enum EFragments {
    meeting,
    diary,
    tab_final,
    progress,
    progress_scores
}
