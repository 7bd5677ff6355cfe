package sylelor.utils;

public class MathUtils
{
    
    
  /**
  * Standard deviation of `n` values from their sum and their sum of squares
  */
  public static double sdev(double sum, double sqSum, long n)
  {
    // Sample deviation with n - 1: values 1, 2, 3 give sum 6 and sqSum 14, so sqrt(2/2) = 1. abs
    // absorbs small negative rounding, and n = 1 divides by zero.
    return Math.sqrt(Math.abs(sqSum - sum*sum/n)/(n-1));
  }
  
  
} // class MathUtils
