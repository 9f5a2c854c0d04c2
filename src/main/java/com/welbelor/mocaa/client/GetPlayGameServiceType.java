package com.welbelor.mocaa.client;

public enum GetPlayGameServiceType {
  Null(-1)

  , NotUsing(0)//The player is not using Google play game service
  , Using(1)//The player is using Google play game service
  , UserCanceled(2)//The user canceled that thing(like login,etc)
  ;

  private final int mValue;

  GetPlayGameServiceType(int value) {
    mValue = value;
  }

  /**
   * Turns a stored int back into a constant. Any value outside -1..2 throws instead of returning
   * Null.
   */
  public static GetPlayGameServiceType parse(int value) {
    switch (value) {

      case -1:
        return Null;

      case 0:
        return NotUsing;

      case 1:
        return Using;

      case 2:
        return UserCanceled;

    }

    throw new RuntimeException("value is invalid");
  }

  public int toValue() {
    return mValue;
  }

}
