import java.util.Vector;

/**
 * Breadth-first search over the level grid (cells with bit 12 set are blocked, and so are the
 * obstacle tiles). route holds byte[]{x, y} waypoints from the first step to the target, or to the
 * reachable tile nearest to it when the target cannot be reached.
 */
public final class PathFinder {
  /**
   * Waypoints as byte[]{x, y}, in walking order; the start cell is never included, so it is empty
   * when the start is the best reachable cell.
   */
  public Vector route = new Vector();
  private Vector obstacles;
  private int startX, startY, targetX, targetY;
  private int[][] dirs;
  private int[][] grid;

  public PathFinder(Character self, Vector obstacles, int sx, int sy, int tx, int ty, int[][] dirs,
      int[][] grid) {
    this.obstacles = obstacles;
    startX = sx;
    startY = sy;
    targetX = tx;
    targetY = ty;
    this.dirs = dirs;
    this.grid = grid;
    search();
  }

  public final void search() {
    route.removeAllElements();
    int h = grid.length;
    int w = grid[0].length;
    // An out-of-range start leaves route empty. The target is never bounds-checked; it only feeds
    // the distance.
    if (startX < 0 || startY < 0 || startX >= w || startY >= h)
      return;
    // Per cell index y * w + x: -1 unvisited, -2 obstacle, otherwise the cell it was reached from.
    int[] from = new int[w * h];
    for (int i = 0; i < from.length; i++)
      from[i] = -1;
    for (int i = 0; i < obstacles.size(); i++) {
      byte[] tile = (byte[]) obstacles.elementAt(i);
      // Obstacles outside the grid are ignored rather than indexed.
      if (tile[0] >= 0 && tile[1] >= 0 && tile[0] < w && tile[1] < h)
        from[tile[1] * w + tile[0]] = -2;
    }
    int start = startY * w + startX;
    // The start points to itself, so it is never queued again and the walk back stops there; this
    // also overrides an obstacle on the start.
    from[start] = start;
    // A cell is marked before it is queued, so it enters at most once and w * h slots always
    // suffice.
    int[] queue = new int[w * h];
    int head = 0;
    int tail = 0;
    queue[tail++] = start;
    int best = start;
    // Manhattan distance, e.g. start (2,3) to target (5,1) is 3 + 2 = 5. The search ends as soon
    // as a cell at distance 0 is found.
    int bestDist = Math.abs(targetX - startX) + Math.abs(targetY - startY);
    while (head < tail && bestDist > 0) {
      int cell = queue[head++];
      for (int d = 0; d < dirs.length; d++) {
        int x = cell % w + dirs[d][0];
        int y = cell / w + dirs[d][1];
        if (x < 0 || y < 0 || x >= w || y >= h || from[y * w + x] != -1 ||
            (grid[y][x] & 0x1000) != 0)
          continue;
        from[y * w + x] = cell;
        queue[tail++] = y * w + x;
        int dist = Math.abs(targetX - x) + Math.abs(targetY - y);
        // Strict < keeps the first cell found at a distance, which is one with the fewest steps
        // from the start.
        if (dist < bestDist) {
          best = y * w + x;
          bestDist = dist;
        }
      }
    }
    // Walks the from links back to the start, inserting at 0 so the route reads from the first
    // step to best.
    for (int cell = best; cell != start; cell = from[cell])
      route.insertElementAt(new byte[] {(byte) (cell % w), (byte) (cell / w)}, 0);
  }
}
