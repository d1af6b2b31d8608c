package com.renrevia.admin.servletfilter;

import java.util.HashSet;
import java.util.Set;

public interface SecurityFilterCancelLinks {
  /**
   * All actions listed here are cancel actions. Parameters of requests with
   * one of these actions are not validated by the security filter.
   */
  static final Set<String> CANCELBUTTONS = new HashSet<String>() {
    {
      add("cancelAction");
      add("RICHTEXTMODE");
      add("TEXTFIELDMODE");
      add("cancelChanges");
    }
  };
}
