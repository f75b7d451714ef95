/*
 * Mutable pair holding a generated TriPoint and its integer forePoint value.
 */
package inferno.data2;

class GenPointResult 
{
  public TriPoint point;
  public int forePoint;
  GenPointResult(TriPoint point, int forePoint)
  {
    this.point = point;
    this.forePoint = forePoint;
  }
}
