package com.datastax.studio.notebook.serialization.model;

import com.google.common.collect.Lists;

import io.protostuff.Tag;

import java.util.List;

/**
 * Wrapper for serializing lists containing null values. The positions of the null entries are
 * recorded so that they can be restored after deserialization.
 *
 */
public class ListWithNulls<T> {
  /**
   * Tag numbers are the stored field numbers. Changing or reusing one breaks reading data already
   * written.
   */
  @Tag(1)
  private List<T> list = Lists.newLinkedList();

  @Tag(2)
  private List<Integer> nullIndices = Lists.newLinkedList();

  @Tag(3)
  private int originalSize;

  public ListWithNulls() {

  }

  /**
   * A null list leaves nullIndices empty and originalSize at zero.
   */
  public ListWithNulls(List<T> list) {
    this.list = list;
    if (list != null) {
      originalSize = list.size();
      for (int index = 0; index < list.size(); index++) {
        if (list.get(index) == null) {
          nullIndices.add(index);
        }
      }
    }
  }

  public List<T> toListWithNulls() {
    // Reinserts only when nulls were dropped. Ascending inserts rebuild positions: [a, null, b]
    // stores [1] and size 3, so [a, b] becomes [a, null, b].
    if (list != null && nullIndices != null && list.size() != originalSize) {
      nullIndices.forEach(nullIndex -> list.add(nullIndex, null));

    }
    return list;
  }
}
