package com.ixrazo.fancywidget.suntime;

import java.math.BigDecimal;

/**
 * Angles are measured from straight overhead, so 90 degrees is the horizon and each value is 90
 * plus the depth below it.
 */
public enum Zenith {
  ASTRONOMICAL(BigDecimal.valueOf(108)), // 108 degrees -> 18 degrees below the horizon
  NAUTICAL(BigDecimal.valueOf(102)), // 102 degrees -> 12 degrees below the horizon
  CIVIL(BigDecimal.valueOf(96)), // 96 degrees -> 6 degrees below the horizon
  OFFICIAL(BigDecimal.valueOf(90.8333)); // 90.8333 degrees -> 0.8333 degrees below the horizon


  private final BigDecimal degrees;

  Zenith(BigDecimal degrees) {

    this.degrees = degrees;
  }

  public BigDecimal degrees() {

    return degrees;
  }
}
