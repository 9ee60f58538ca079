/**
 * The balls, pockets and cushions of the table, and their motion and collisions.
 *
 * Categories (field category): 1 ball, 2 pocket, 8 cushion segment, 16 cushion point, 128 and 256
 * report-only partners (a ball left the table / an airborne ball came down), 512 decoration (cue
 * stick number 24, placement marker number 66).
 *
 * Positions are table pixels in fixed point with 14 fraction bits, y negated (screen y runs down,
 * world y up). Speeds are in the same units per second; 16384 is one pixel per second.
 */
public class Actor
{
	public Sprite sprite;
	
	// the probe of a ball: swept through the table for the aim preview and the AI
	public Actor probe;
	
	public Actor next;
	
	// the pocket the ball went into
	public Actor pocket;
	
	public int category;
	
	public int number;
	
	public int posX;
	
	public int posY;
	
	// ball: spawn spot or placement destination; pocket: aim point; segment: start point
	public int[] pos;
	
	// ball: pending spin velocity from the launch; probe: the leg of rollChance; segment: end point
	public int[] velocity;
	
	// unit heading; segment: unit direction
	public int[] direction;
	
	// segment: direction turned by a quarter; its sign is not tied to the playing side
	public int[] normalVec;
	
	public int speed;
	
	// side english, 14-bit, positive to the right
	public int spin;
	
	// jump: the ball is airborne while power is above minPower
	public int power;
	
	public int minPower;
	
	// distance rolled since the launch, and the speed shown by the rolling frames
	public int rollAngle;
	
	public int rollSpeed;
	
	// 3 on the cloth, 2 in a pocket
	public int state;
	
	// contacts since the shot started
	public int contacts;
	
	// 1 once the pending spin velocity has been used
	public int phase;
	
	// probe that rollChance moves
	public int stepCount;
	
	// kept by the snapshot code; no meaning here
	public int level;
	
	// out of play
	public boolean pocketed;
	
	// at rest; for the placement marker, GameEngine's own "placement finished" flag
	public boolean settled;
	
	public boolean offTable;
	
	// ball that owns this probe
	private Actor owner;
	
	public static Actor activeBall;
	
	public static Actor head;
	
	// pockets, linked through next
	public static Actor firstPocket;
	
	public static Actor[] cushionSegments = new Actor[24];
	
	public static Actor[] cushionPoints = new Actor[32];
	
	public static int movingCount;
	
	public static Actor traceOrigin;
	
	public static Actor rollSeed;
	
	public static Actor hitActor;
	
	public static Actor lastHit;
	
	public static int repeatTrace;
	
	// shared bank point of the AI graph
	public static Actor bankPoint = new Actor(8, null);
	
	private static Actor offTableMark = new Actor(128, null);
	
	private static Actor landedMark = new Actor(256, null);
	
	private static final int RADIUS = 53248;
	
	private static final int DIAMETER = 106496;
	
	// a ball centre within 5 px of a pocket centre drops
	private static final int CAPTURE = 81920;
	
	// rolling friction, 60 px/s per second
	private static final int DECEL = 983040;
	
	// longest move between two collision passes, 2 px
	private static final int SUBSTEP = 32768;
	
	// (1 + 0.94) / 2 between balls, 1 + 0.7 against a cushion, 0.1 of the slide lost on a cushion
	private static final int BALL_BOUNCE = 15892;
	
	private static final int RAIL_BOUNCE = 27853;
	
	private static final int RAIL_GRIP = 1638;
	
	// placement glide, 4 px per frame
	private static final int GLIDE = 65536;
	
	private static final int BALLS = 1;
	
	private static final int POCKETS = 2;
	
	private static final int REAL = 4;
	
	// sweep state: start, heading, nearest contact, the actor there and the circle centre hit
	private static int sweepX, sweepY, sweepDX, sweepDY, best, hitX, hitY;
	
	private static boolean capHit, realSweep;
	
	private static Actor found, mover;
	
	private static int[] tmpV = new int[2], tmpW = new int[2], tmpN = new int[2], tmpT = new int[2];
	
	static
	{
		bankPoint.number = 26;
	}
	
	public Actor(int category, Sprite sprite)
	{
		this.category = category;
		this.sprite = sprite;
		this.pos = new int[2];
		this.velocity = new int[2];
		this.direction = new int[2];
		this.normalVec = new int[2];
		if (category == 1)
		{
			// The first ball heads the chain that GameEngine links in load order.
			if (activeBall == null)
			{
				activeBall = this;
				head = this;
				traceOrigin = this;
				rollSeed = this;
			}
			// Built with category 0 so the constructor neither registers it nor gives it a probe
			// of its own, which would recurse without end; only afterwards is it marked as a ball.
			this.probe = new Actor(0, null);
			this.probe.category = 1;
			this.probe.owner = this;
		}
		else if (category == 2)
		{
			if (firstPocket == null)
			{
				firstPocket = this;
			}
			else
			{
				Actor a = firstPocket;
				while (a.next != null)
				{
					a = a.next;
				}
				a.next = this;
			}
		}
	}
	
	// snapshot copy: no registration, no probe
	public Actor(Actor src)
	{
		// Category 0 allocates the vectors but skips registration and the probe; the real category
		// is set after.
		this(0, null);
		this.category = src.category;
		this.number = src.number;
		this.copyFrom(src);
	}
	
	public void copyFrom(Actor src)
	{
		this.posX = src.posX;
		this.posY = src.posY;
		GameEngine.assignVec(this.pos, src.pos);
		GameEngine.assignVec(this.velocity, src.velocity);
		GameEngine.assignVec(this.direction, src.direction);
		this.speed = src.speed;
		this.spin = src.spin;
		this.power = src.power;
		this.minPower = src.minPower;
		this.rollAngle = src.rollAngle;
		this.rollSpeed = src.rollSpeed;
		this.state = src.state;
		this.contacts = src.contacts;
		this.phase = src.phase;
		this.stepCount = src.stepCount;
		this.pocket = src.pocket;
		this.pocketed = src.pocketed;
		this.settled = src.settled;
		this.offTable = src.offTable;
	}
	
	public void setPosition(int fx, int fy)
	{
		this.posX = fx;
		this.posY = fy;
		this.syncSprite();
	}
	
	public void move(int dx, int dy)
	{
		this.setPosition(this.posX + dx, this.posY + dy);
	}
	
	// per-frame update: sprite position, rolling frame, cue stick pose, placement glide
	public void step()
	{
		if (this.category == 512 && this.sprite != null)
		{
			if (this.number == 24)
			{
				this.stepCue();
			}
			else if (this.number == 66)
			{
				this.stepMarker();
			}
		}
		this.syncSprite();
		if (this.category == 1 && this.sprite != null)
		{
			if (this.pocketed)
			{
				this.sprite.removeFromList();
			}
			else if (this.rollSpeed != 0 && this.sprite.animation != null)
			{
				// one frame of the current animation per 4 px rolled
				int count = SpriteData.loaded[this.sprite.animation.id].animFrames[this.sprite.animIndex][0] & 255;
				if (count > 1)
				{
					// The unsigned shift keeps the index non-negative even after rollAngle wraps
					// past the int range.
					this.sprite.frame = (short)((this.rollAngle >>> 16) % count);
				}
			}
		}
	}
	
	private void syncSprite()
	{
		if (this.sprite != null)
		{
			int x = GameEngine.tableX + (this.posX >> 14);
			// World y is stored negated, so it is negated back for the screen.
			int y = GameEngine.tableY + (-this.posY >> 14);
			if (x != this.sprite.posX || y != this.sprite.posY)
			{
				this.sprite.posX = x;
				this.sprite.posY = y;
				this.sprite.dirty = true;
			}
		}
	}
	
	/**
	 * The stick's tip is the cue ball minus the aim times cueRetract. Pose (sprite animIndex) 5
	 * pulls back with the live power, 4 strokes forward a little faster for a harder shot (the
	 * strike comes at 53248), 10 follows through from the strike point and then turns to 11.
	 */
	private void stepCue()
	{
		int pose = this.sprite.animIndex;
		Actor ball = GameEngine.cueBall;
		if (pose == 0 || ball == null)
		{
			return;
		}
		if (pose == 5)
		{
			// The pull-back is 8 px (131072) plus twelve times the live power.
			GameEngine.cueRetract = 131072 + GameEngine.shotPower * 12;
		}
		else if (pose == 4)
		{
			// Each frame the tip moves 2 px plus four times the power of the shot.
			GameEngine.cueRetract -= 32768 + (GameEngine.savedPower << 2);
		}
		else if (pose == 10)
		{
			GameEngine.cueRetract -= 24576;
			// The follow-through ends once the tip is 2 px past the cue ball centre.
			if (GameEngine.cueRetract < -32768)
			{
				this.sprite.animIndex = 11;
			}
		}
		// In pose 10 pos stays where the strike was, so the follow-through does not chase the
		// moving cue ball.
		if (pose != 10)
		{
			GameEngine.setVec(this.pos, ball.posX, ball.posY);
		}
		GameEngine.assignVec(tmpT, GameEngine.aimBuffer);
		unit(tmpT);
		// The long product keeps the 14-bit multiply from overflowing int.
		this.posX = this.pos[0] - (int)((long)tmpT[0] * GameEngine.cueRetract >> 14);
		this.posY = this.pos[1] - (int)((long)tmpT[1] * GameEngine.cueRetract >> 14);
	}
	
	/**
	 * Glides GameEngine.placingBall to its pos, then puts it on the cloth, sets placementDone and
	 * shows animation 1. Once placementDone is set the marker only follows the ball.
	 */
	private void stepMarker()
	{
		Actor ball = GameEngine.placingBall != null ? GameEngine.placingBall : GameEngine.cueBall;
		if (ball == null)
		{
			return;
		}
		if (!GameEngine.placementDone)
		{
			GameEngine.setVec(tmpT, ball.pos[0] - ball.posX, ball.pos[1] - ball.posY);
			// Within 4 px of the destination the ball is snapped onto it instead of overshooting.
			if ((long)tmpT[0] * tmpT[0] + (long)tmpT[1] * tmpT[1] <= (long)GLIDE * GLIDE)
			{
				ball.setPosition(ball.pos[0], ball.pos[1]);
				ball.state = 3;
				ball.pocket = null;
				ball.offTable = false;
				ball.pocketed = false;
				ball.settled = true;
				GameEngine.placementDone = true;
				this.sprite.setAnimation(1);
			}
			else
			{
				unit(tmpT);
				// A 14-bit unit vector times 4 is 65536, one GLIDE of 4 px.
				ball.move(tmpT[0] << 2, tmpT[1] << 2);
			}
		}
		this.posX = ball.posX;
		this.posY = ball.posY;
	}
	
	private static boolean inPlay(Actor b)
	{
		return !b.pocketed && !b.offTable && b.state == 3;
	}
	
	// turns v into a unit vector, scaling it up first so that the square root is precise
	private static void unit(int[] v)
	{
		// A zero vector would never reach the threshold below, so the loop would not end.
		if (v[0] == 0 && v[1] == 0)
		{
			return;
		}
		while (Math.abs(v[0]) < 524288 && Math.abs(v[1]) < 524288)
		{
			v[0] <<= 1;
			v[1] <<= 1;
		}
		GameEngine.normalizeVec(v);
	}
	
	// velocity of a ball divided by 16, so that vecLength cannot overflow
	private static int[] velOf(Actor b, int[] out)
	{
		out[0] = (int)((long)b.direction[0] * b.speed >> 18);
		out[1] = (int)((long)b.direction[1] * b.speed >> 18);
		return out;
	}
	
	private static void setVel(Actor b, int[] v)
	{
		int len = GameEngine.vecLength(v);
		// Below 64 (1/16 px/s after scaling back) the ball stops and keeps its old heading.
		if (len < 64)
		{
			b.speed = 0;
			return;
		}
		GameEngine.assignVec(b.direction, v);
		unit(b.direction);
		// The shift by 4 undoes the division by 16 of velOf.
		b.speed = len << 4;
	}
	
	// the pending spin velocity of the launch takes effect at the first contact with a ball
	private static void usePending(Actor b, int[] v)
	{
		if (b.phase == 0)
		{
			b.phase = 1;
			// Shifted by 4 to match the scale of velOf.
			v[0] += b.velocity[0] >> 4;
			v[1] += b.velocity[1] >> 4;
			GameEngine.setVec(b.velocity, 0, 0);
		}
	}
	
	/**
	 * Sweeps a ball from (x, y) along the unit vector d for at most len and returns the distance
	 * to the first contact, leaving the obstacle in found (null when there is none). me is left
	 * out of the obstacles. Cushions always count; balls in play and pockets when mode asks.
	 * REAL sweeps move me itself and skip balls that are not closing in.
	 */
	private static int sweep(Actor me, int x, int y, int[] d, int len, int mode)
	{
		mover = me;
		sweepX = x;
		sweepY = y;
		sweepDX = d[0];
		sweepDY = d[1];
		// Only contacts closer than len are kept; each closer one lowers best.
		best = len;
		found = null;
		realSweep = (mode & REAL) != 0;
		if ((mode & BALLS) != 0)
		{
			for (Actor o = activeBall; o != null; o = o.next)
			{
				// An airborne ball (power above minPower) is no obstacle.
				if (o != me && o.category == 1 && inPlay(o) && o.power <= o.minPower)
				{
					circle(o, o.posX, o.posY, DIAMETER);
				}
			}
		}
		for (int i = 0; i < cushionSegments.length; i++)
		{
			if (cushionSegments[i] != null)
			{
				segment(cushionSegments[i]);
			}
		}
		for (int i = 0; i < cushionPoints.length; i++)
		{
			if (cushionPoints[i] != null)
			{
				circle(cushionPoints[i], cushionPoints[i].posX, cushionPoints[i].posY, RADIUS);
			}
		}
		if ((mode & POCKETS) != 0)
		{
			for (Actor o = firstPocket; o != null; o = o.next)
			{
				circle(o, o.posX, o.posY, CAPTURE);
			}
		}
		return best;
	}
	
	// first contact of the swept centre with a circle of radius rad around (cx, cy)
	private static void circle(Actor o, int cx, int cy, int rad)
	{
		int wx = cx - sweepX;
		int wy = cy - sweepY;
		long b = ((long)wx * sweepDX + (long)wy * sweepDY) >> 14;
		// Even the nearest possible contact, b - rad, is no closer than the best so far.
		if (b - rad >= best)
		{
			return;
		}
		long closing = b;
		if (realSweep && o.category == 1)
		{
			// A REAL sweep compares the mover's approach along the line to o with o's own motion
			// along it, so a ball running away faster is not hit.
			closing = b * mover.speed - (((long)wx * o.direction[0] + (long)wy * o.direction[1]) >> 14) * o.speed;
		}
		if (closing <= 0)
		{
			return;
		}
		long w2 = (long)wx * wx + (long)wy * wy;
		long r2 = (long)rad * rad;
		int t = 0;
		// Already overlapping: the contact is at distance 0.
		if (w2 > r2)
		{
			// disc is rad squared minus the squared distance of closest approach; negative means
			// the path misses the circle.
			long disc = r2 - w2 + b * b;
			if (b <= 0 || disc < 0)
			{
				return;
			}
			t = (int)b - GameEngine.fixedSqrt((int)(disc >> 14));
			if (t < 0)
			{
				t = 0;
			}
		}
		if (t < best)
		{
			best = t;
			found = o;
			hitX = cx;
			hitY = cy;
			// A segment end hit as a circle is marked, so cushionNormal takes the radial normal,
			// not the segment's.
			capHit = o.category == 8;
		}
	}
	
	// first contact with a cushion segment: its straight part, else one of its two ends
	private static void segment(Actor o)
	{
		int[] a = o.pos;
		int[] n = o.normalVec;
		int ax = sweepX - a[0];
		int ay = sweepY - a[1];
		long s0 = ((long)ax * n[0] + (long)ay * n[1]) >> 14;
		long sd = ((long)sweepDX * n[0] + (long)sweepDY * n[1]) >> 14;
		// Only when the centre moves toward the line, from either side.
		if (s0 > 0 ? sd < 0 : (s0 < 0 && sd > 0))
		{
			// gap is how far the centre is from touching the line; 0 or less means it already
			// touches.
			long gap = Math.abs(s0) - RADIUS;
			long t = gap <= 0 ? 0 : (gap << 14) / Math.abs(sd);
			if (t >= best)
			{
				return;
			}
			long qx = ax + ((long)sweepDX * t >> 14);
			long qy = ay + ((long)sweepDY * t >> 14);
			long q = (qx * o.direction[0] + qy * o.direction[1]) >> 14;
			// The end point is kept in velocity, so this is the segment's length along its
			// direction.
			long length = ((long)(o.velocity[0] - a[0]) * o.direction[0] + (long)(o.velocity[1] - a[1]) * o.direction[1]) >> 14;
			// Inside the straight part; otherwise the ends are tested as circles below.
			if (q >= 0 && q <= length)
			{
				best = (int)t;
				found = o;
				capHit = false;
				return;
			}
		}
		circle(o, a[0], a[1], RADIUS);
		circle(o, o.velocity[0], o.velocity[1], RADIUS);
	}
	
	// unit normal of the last contact of ball b with cushion o, pointing toward the ball
	private static int[] cushionNormal(Actor b, Actor o, int[] n)
	{
		if (o.category == 8 && !capHit)
		{
			GameEngine.assignVec(n, o.normalVec);
			// normalVec has no fixed side, so it is flipped to point toward the ball.
			long side = (long)(b.posX - o.pos[0]) * n[0] + (long)(b.posY - o.pos[1]) * n[1];
			if (side < 0)
			{
				n[0] = -n[0];
				n[1] = -n[1];
			}
		}
		else
		{
			GameEngine.setVec(n, b.posX - hitX, b.posY - hitY);
			unit(n);
		}
		return n;
	}
	
	// resolves the contact of moving ball b with o, found by the last sweep, and reports it
	private static void hit(Actor b, Actor o)
	{
		int[] v = velOf(b, tmpV);
		if (o.category == 1)
		{
			// equal masses: the two balls trade the closing part of their velocity along the
			// line of centres
			int[] n = tmpN;
			GameEngine.setVec(n, o.posX - b.posX, o.posY - b.posY);
			unit(n);
			int[] w = velOf(o, tmpW);
			int closing = GameEngine.dotVec(v, n) - GameEngine.dotVec(w, n);
			// The balls are already separating along the line of centres.
			if (closing <= 0)
			{
				return;
			}
			// Head-on example: b at 100 against o at rest gives j = 97; b keeps 3 and o leaves
			// with 97.
			int j = (int)((long)closing * BALL_BOUNCE >> 14);
			v[0] -= (int)((long)n[0] * j >> 14);
			v[1] -= (int)((long)n[1] * j >> 14);
			w[0] += (int)((long)n[0] * j >> 14);
			w[1] += (int)((long)n[1] * j >> 14);
			usePending(b, v);
			usePending(o, w);
			setVel(b, v);
			setVel(o, w);
			o.settled = false;
			b.contacts++;
			o.contacts++;
			// the struck ball first: the lesson rules judge the first contact by it
			GameEngine.handleCollision(o, b);
		}
		else if (o.category == 2)
		{
			// Reported before the ball's fields are cleared.
			GameEngine.handleCollision(b, o);
			b.pocket = o;
			b.pocketed = true;
			b.state = 2;
			b.speed = 0;
			b.spin = 0;
			b.power = 0;
			b.minPower = 0;
			b.rollSpeed = 0;
			b.settled = true;
			GameEngine.setVec(b.velocity, 0, 0);
			b.setPosition(o.posX, o.posY);
			if (b.sprite != null)
			{
				b.sprite.removeFromList();
			}
		}
		else
		{
			// cushion: the normal part bounces back with loss, the slide along it loses a little
			// and side english bends the rebound
			int[] n = cushionNormal(b, o, tmpN);
			int vn = GameEngine.dotVec(v, n);
			// Zero or positive means the ball is already leaving the cushion.
			if (vn >= 0)
			{
				return;
			}
			int[] t = tmpT;
			GameEngine.assignVec(t, n);
			GameEngine.rotateVec90(t);
			int vt = GameEngine.dotVec(v, t);
			// Subtracting 1.7 times vn flips the normal part with loss: vn = -100 comes back as
			// +70.
			int bounce = (int)((long)vn * RAIL_BOUNCE >> 14);
			// Half the spin times the approach speed bends the rebound, and a tenth of the slide
			// is lost.
			int bend = (int)((long)b.spin * -vn >> 15) - (int)((long)vt * RAIL_GRIP >> 14);
			v[0] += (int)((long)t[0] * bend >> 14) - (int)((long)n[0] * bounce >> 14);
			v[1] += (int)((long)t[1] * bend >> 14) - (int)((long)n[1] * bounce >> 14);
			b.spin /= 2;
			setVel(b, v);
			b.contacts++;
			GameEngine.handleCollision(b, o);
		}
	}
	
	// moves ball b by dist along its heading, resolving up to four contacts on the way
	private static void advance(Actor b, int dist)
	{
		// At most four contacts per call; what is left of dist after that is dropped.
		for (int k = 0; k < 4 && dist > 0 && b.speed > 0; k++)
		{
			boolean airborne = b.power > b.minPower;
			// An airborne ball only meets cushions.
			int t = sweep(b, b.posX, b.posY, b.direction, dist, airborne ? REAL : BALLS | POCKETS | REAL);
			Actor o = found;
			b.posX += (int)((long)b.direction[0] * t >> 14);
			b.posY += (int)((long)b.direction[1] * t >> 14);
			b.rollAngle += t;
			if (o == null)
			{
				return;
			}
			int before = b.speed;
			hit(b, o);
			// A ball stopped by the contact ends here, which also keeps the division below from
			// being by zero.
			if (b.pocketed || before == 0)
			{
				return;
			}
			// The rest of the move scales with the new speed: 10 left at half the speed becomes 5.
			dist = (int)((long)(dist - t) * b.speed / before);
		}
	}
	
	// a massé launch leaves a sideways part in velocity: it bends the path an eighth per frame
	private static void curve(Actor b, int dt)
	{
		int[] side = tmpW;
		GameEngine.assignVec(side, b.velocity);
		int along = GameEngine.dotVec(side, b.direction);
		side[0] -= (int)((long)b.direction[0] * along >> 14);
		side[1] -= (int)((long)b.direction[1] * along >> 14);
		// A sideways part under 1 px/s in total is ignored.
		if (Math.abs(side[0]) + Math.abs(side[1]) < 16384)
		{
			return;
		}
		// The factor is dt/400 of the sideways part, an eighth at 50 ms.
		GameEngine.scaleVec(side, dt * 16384 / 400);
		GameEngine.subVec(b.velocity, side);
		int[] v = velOf(b, tmpV);
		v[0] += side[0] >> 4;
		v[1] += side[1] >> 4;
		setVel(b, v);
	}
	
	/**
	 * One frame of physics for every ball on the cloth. dt is in milliseconds. Each contact is
	 * reported to GameEngine.handleCollision: a pocket or cushion after the ball, a ball after the
	 * ball it struck; movingCount grows by one for every ball still moving afterwards.
	 */
	public static void simulate(int dt)
	{
		int most = 0;
		for (Actor b = activeBall; b != null; b = b.next)
		{
			if (b.category != 1)
			{
				continue;
			}
			if (b.offTable)
			{
				b.speed = 0;
				continue;
			}
			if (!inPlay(b))
			{
				continue;
			}
			if (b.phase == 0)
			{
				curve(b, dt);
			}
			int travel = (int)((long)b.speed * dt / 1000);
			if (travel > most)
			{
				most = travel;
			}
		}
		// short sub-steps keep moving balls from passing through each other
		int steps = most / SUBSTEP + 1;
		for (int i = 0; i < steps; i++)
		{
			for (Actor b = activeBall; b != null; b = b.next)
			{
				if (b.category == 1 && b.speed > 0 && inPlay(b))
				{
					advance(b, (int)((long)b.speed * dt / 1000 / steps));
				}
			}
		}
		for (Actor b = activeBall; b != null; b = b.next)
		{
			if (b.category != 1 || !inPlay(b))
			{
				continue;
			}
			if (b.power > b.minPower)
			{
				// a jump comes down after a few frames; landing outside the ball-centre box means
				// the ball left the table
				b.power -= 40;
				if (b.power <= b.minPower)
				{
					b.power = 0;
					b.minPower = 0;
					boolean out = b.posX < 299008 || b.posX > 1634304 || b.posY < -3092480 || b.posY > -266240;
					GameEngine.handleCollision(b, out ? offTableMark : landedMark);
				}
			}
			// The integer division comes first to stay in int range: 983 per millisecond.
			b.speed -= DECEL / 1000 * dt;
			if (b.speed < 0)
			{
				b.speed = 0;
			}
			b.rollSpeed = b.speed;
			// A ball still airborne is not settled even at speed 0.
			b.settled = b.speed == 0 && b.power <= b.minPower;
			if (!b.settled)
			{
				movingCount++;
			}
			b.syncSprite();
		}
	}
	
	/**
	 * Stops every ball, recomputes the out-of-play flag from state and offTable, resyncs the
	 * sprites and puts the probes back on their balls.
	 */
	public static void resetAll()
	{
		for (Actor b = activeBall; b != null; b = b.next)
		{
			if (b.category != 1)
			{
				continue;
			}
			b.speed = 0;
			b.spin = 0;
			b.power = 0;
			b.minPower = 0;
			b.rollSpeed = 0;
			b.contacts = 0;
			b.phase = 0;
			b.stepCount = 0;
			GameEngine.setVec(b.velocity, 0, 0);
			b.settled = true;
			// A ball off the table or off the cloth counts as out of play.
			b.pocketed = b.offTable || b.state != 3;
			// step() drops the sprite of a pocketed ball and resyncs the others.
			b.step();
		}
		prepareAll();
		hitActor = null;
		lastHit = null;
	}
	
	// puts every probe on its ball, at rest
	public static void prepareAll()
	{
		for (Actor b = activeBall; b != null; b = b.next)
		{
			Actor p = b.probe;
			if (p != null)
			{
				p.posX = b.posX;
				p.posY = b.posY;
				p.speed = 0;
				p.contacts = 0;
				p.phase = 0;
				p.stepCount = 0;
				GameEngine.setVec(p.velocity, 0, 0);
			}
		}
		traceOrigin = activeBall;
		rollSeed = activeBall;
	}
	
	public static void buildActorList()
	{
		head = activeBall;
	}
	
	public static boolean isOverlapping(Actor a)
	{
		for (Actor o = activeBall; o != null; o = o.next)
		{
			if (o != a && o.category == 1 && inPlay(o))
			{
				long dx = o.posX - a.posX;
				long dy = o.posY - a.posY;
				if (dx * dx + dy * dy < (long)DIAMETER * DIAMETER)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	public static boolean stepActor(Actor a)
	{
		return isOverlapping(a);
	}
	
	/**
	 * Aim preview: sweeps the probe that has speed along its direction for at most budget pixels.
	 * On a contact it returns the budget left (0 or more), leaves the probe at the contact with
	 * its new heading and speed and sets lastHit, and for a ball hitActor with that ball's new
	 * heading. Otherwise it returns -1 and asks for another call while the probe is still on the
	 * table.
	 */
	public static int trace(Actor list, int budget, boolean preview)
	{
		Actor p = null;
		for (Actor b = list != null ? list : activeBall; b != null && p == null; b = b.next)
		{
			if (b.probe != null && b.probe.speed != 0 && inPlay(b))
			{
				p = b.probe;
			}
		}
		hitActor = null;
		lastHit = null;
		if (p == null)
		{
			return -1;
		}
		// The cap keeps the shift in int: 100000 << 14 is 1638400000, under 2^31.
		int len = Math.min(budget, 100000) << 14;
		// Without REAL, every ball in play counts whatever its motion; the owner is left out.
		int t = sweep(p.owner, p.posX, p.posY, p.direction, len, BALLS | POCKETS);
		Actor o = found;
		p.posX += (int)((long)p.direction[0] * t >> 14);
		p.posY += (int)((long)p.direction[1] * t >> 14);
		if (o == null)
		{
			// Still inside the bounds: the caller is asked to trace again.
			if (p.posX > 0 && p.posX < 1933312 && p.posY < 32768 && p.posY > -3391488)
			{
				repeatTrace = 1;
			}
			return -1;
		}
		lastHit = o;
		int[] n = tmpN;
		if (o.category == 1)
		{
			// the object ball leaves along the line of centres, the probe keeps the rest
			hitActor = o;
			GameEngine.setVec(n, o.posX - p.posX, o.posY - p.posY);
			unit(n);
			GameEngine.assignVec(o.direction, n);
			int along = GameEngine.dotVec(p.direction, n);
			GameEngine.setVec(tmpV, p.direction[0] - (int)((long)n[0] * along >> 14), p.direction[1] - (int)((long)n[1] * along >> 14));
			// Speed keeps the part of the heading across the line of centres; a head-on hit leaves
			// 0.
			p.speed = (int)((long)p.speed * GameEngine.vecLength(tmpV) >> 14);
			if (tmpV[0] != 0 || tmpV[1] != 0)
			{
				unit(tmpV);
				GameEngine.assignVec(p.direction, tmpV);
			}
		}
		else if (o.category == 2)
		{
			p.speed = 0;
		}
		else
		{
			cushionNormal(p, o, n);
			// Reflection: the heading minus twice its part along the normal.
			int along = GameEngine.dotVec(p.direction, n) << 1;
			p.direction[0] -= (int)((long)n[0] * along >> 14);
			p.direction[1] -= (int)((long)n[1] * along >> 14);
		}
		return budget - (t >> 14);
	}
	
	/**
	 * AI path test: sweeps the probe marked by stepCount along its velocity (the leg) from where
	 * it stands and returns how far it gets, in scale-ths of the leg. The flags are not used.
	 */
	public static int rollChance(Actor list, int scale, boolean a, boolean b, boolean c)
	{
		for (Actor o = list != null ? list : activeBall; o != null; o = o.next)
		{
			Actor p = o.probe;
			if (p != null && p.stepCount != 0)
			{
				int length = GameEngine.vecLength(p.velocity);
				if (length <= 0)
				{
					return scale;
				}
				GameEngine.assignVec(tmpW, p.velocity);
				unit(tmpW);
				// The owner ball is passed so it is no obstacle to its own probe.
				int t = sweep(o, p.posX, p.posY, tmpW, length, BALLS);
				// Example: scale 100 and a contact halfway along the leg give 50.
				return (int)((long)scale * t / length);
			}
		}
		return scale;
	}
	
	/**
	 * Distance the just launched probe mover travels from its ball to the first contact, when
	 * that contact is target; max otherwise.
	 */
	public static int traceDistance(int max, Actor mover, Actor target)
	{
		Actor ball = mover.owner != null ? mover.owner : mover;
		mover.posX = ball.posX;
		mover.posY = ball.posY;
		int t = sweep(ball, mover.posX, mover.posY, mover.direction, max, BALLS | POCKETS);
		// With a null target nothing counts as reached, even when nothing is found.
		return found == target && found != null ? t : max;
	}
	
	/**
	 * Power factor (16384 = full power) a ball needs at the start of a leg of the given length
	 * to have factor left at its end under the friction of simulate: v0² = v1² + 2·a·length,
	 * with full power at 275 px/s.
	 */
	public static int scaleBy(int factor, int length)
	{
		// 65536 is a factor of 4, already above full power; it is returned as it is.
		if (factor >= 65536)
		{
			return factor;
		}
		// DECEL >> 13 is 120 (2 times 60 px/s²) and 75625 is 275 squared.
		long square = ((long)factor * factor >> 14) + (long)length * (DECEL >> 13) / 75625;
		return GameEngine.fixedSqrt((int)square);
	}
}
