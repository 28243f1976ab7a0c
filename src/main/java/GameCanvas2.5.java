import javax.microedition.lcdui.Command;

//game logic for the ball shooter part
public final class GameCanvas2  {
	
	private static final int BORDER_MARGIN;
	//current value of each upgrade entry in the selection menu
	private static int[] gridColumnOffsets;
	private static final int HUD_HEIGHT;
	private static final int FOOTER_HEIGHT;
	private static final int TEXT_MARGIN;
	private static final int LINE_SPACING;
	private int previousState=0; //last state
	//base value of each upgrade entry
	private static final int[] SCORE_TABLE;
	//current upgrade levels
	private int[] upgradeLevels=new int[4];
	//max upgrade level of each entry
	private static final int[] cellWidths;
	//lowest selectable value of each entry
	private static final int[] baseValues;
	private static final int TITLE_HEIGHT;
	private static int lifeFactor; //max horizontal paddle speed
	private static int fadeLevel2; //max falling speed
	private static int fontHeight;
	private static final int ICON_SIZE;
	private static int ballSpeed; //board scroll speed
	private static final int PANEL_PADDING;
	private int[] brickLayout=new int[9]; //bricks collected in the current run
	private static final int[] BRICK_COLORS;
	//score given by each item type
	private static final int[] loadGameState;

	//falling items
	private int[] itemTypes;
	private int itemCount;
	private int[] itemXPositions;
	private int[] itemYPositions;
	private int[] itemAngles; //vertical speed of each item
	private int spriteWidth;
	private int spriteHeight;
	private long lastFrameTime; //score of the current run
	private static int leftBound;
	private static int rowPixelHeight;
	private static int cellWidth;
	private static int cellHeight;
	private static int markerFixed;
	private static int boardOffsetX;
	private static int boardWidthFixed;
	private int offsetX=0; //paddle x
	private int posY=0; //paddle y
	private int boxWidth; //width of the paddle
	private int panelWidthFixed;
	private int panelHalfFixed;
	private int bandFixed;

	private int spriteCount; //balls in play
	private int lives; //balls left
	private int launchCount; //balls waiting to be launched
	private int[] carX;
	private int[] carY;
	private int[] carDirX;
	private int[] carDirY;
	private boolean[] carFinished;
	private int[] itemModes;
	private int[][] cellState;
	private static long frameDelayMicros;
	private static GameCanvas canvas; //reference to canvas
	protected Command backCommand;
	private static Command cmdPlay;
	private static Command cancelCommand;
	private static Command cmdUpgrades;
	private static Command cmdScores;
	private static Command backCommand2;
	
	private int level; //frame counter of the run
	private static int blinkInterval;
	private static int baseSpeed; //ball speed
	private static int gravityFixed; //item gravity
	
	private int aliveCount;
	private int activeCount2;
	private int scrollTarget;
	private int animTimer;
	private int bonusCount; //text id of the last collected item
	private int paletteIndex; //type of the last collected item
	private int flashTicks;
	private int balance;
	private static int dragFixedA;
	private static int dragFixedB;
	private int boardColumnsFixed; //shot width
	private int boardRowsFixed; //shot height
	private int hudLeft; //default paddle width
	private int speedA;
	private int attackLevel;
	private int defenseLevel;
	
	private int bonusCount2; //items caught
	private int scoreD; //items dropped in total
	private int bonusA; //current streak of good items
	private int bonusB; //longest streak of good items
	private int bonusC;
	private int bonusD; //balls launched
	private int rangeLevel;
	private int fireLevel;
	private int clickCount;
	private int flagCount;
	private int comboCount;
	private int durationA;
	private int durationB;
	private int chanceLevel;
	private int durationC;
	private boolean hasUpgradeA;
	private boolean hasUpgradeB;
	private boolean hasUpgradeC;
	private boolean hasUpgradeD;
	private long capacity;
	private long regenRate;
	private long elapsedTicks; //final score of the level
	private static int gravityFixedB; //shot speed
	private int[] obstacleX; //shots
	private int[] obstacleY;
	private int obstacleCount;
	private boolean exploding; //level finished
	private int explodeTimer; //horizontal paddle speed
	private int explodeFrame; //scroll target of the paddle
	private int speedLevel;
	private int speedDivisor2;
	private int lifeCount;
	private long snapshotTime;
	private boolean soundOn;
	private int angle; //aiming angle
	private static final int arcRange; //aiming arc
	private long[] brickCounts; //collected bricks
	private static int piScaled;
	private int bounceCount;
	private boolean initialized;
	private int bounceStep;
	private int bounceTimer; //focused entry of the selection menu
	private int bounceStart;
	private int bounceEnd;
	private boolean hasBounced;
	private int jumpStep;
	private boolean bannerBelow;
	private boolean isJumping; //paddle shoots
	private int jumpTimer;
	private boolean[] keysDown;
	protected static boolean repaintNeeded;
	private long idleTime;
	private int animTicks;
	private static final int[] labelIds;
	//brick cost of the next level of each upgrade
	private static int[][] tileLookup;
	private static final int[][] TILE_TABLE;
	private int loadX;
	private int focusIndex;
	private int loadLimit;
	private boolean gameRunning;
	private static boolean MUSIC_ON;
	private static boolean SFX_ON;
	private static boolean VIBRATE_ON;
	private static boolean NOTIFY_ON;
	private static boolean paused;
	private static boolean keyPrev;
	private static boolean keyNext;
	private static boolean selectPrev;
	private static boolean downPressed;
	private static boolean fireHeld;
	private static boolean actionHeld;
	private static boolean backPressed;
	private static boolean pauseRequested;
	private static boolean endRequested;
	private static boolean downPressedCmd;
	private long[][] scoreTable;
	private int firstIndex;
	private int pauseCount;
	private long[] brickDurations;
	private long[][] gameBoard;

	private void updateWorld()
	{
		//remember the score and the barrier state of the previous frame
		snapshotTime=lastFrameTime;
		boolean gameOver=false;
		soundOn=bannerBelow;
		if(animTimer==0)
		{
			if(balance>0)drawStatus(true, true, false);
		}else --animTimer;

		// With a negative balance the ball count is topped up to three every frame, and lives are
		// neither checked nor ended here.
		if(balance==-1&&spriteCount<3)
		{
			launchCount=3-spriteCount;
		}else
		if(launchCount==0&&spriteCount==0)
		{
			bonusA=rangeLevel=0;
			if(balance>0)
			{
				animTimer=-1;
				drawStatus(false, true, false);
			}

			if (lives > 0)
			{
				// A volley holds at most bounceStep balls and never more than the lives left;
				// lifeCount keeps that size for the refund at the end of the level.
				launchCount = Math.min(lives, bounceStep);
				lifeCount=launchCount;
				
				jumpStep=1;
				setPanelWidth(hudLeft);
				isJumping=false;
				bannerBelow=false;
			}
			else
			{
				gameOver=true;
			}
		}

		//sweep the aiming angle back and forth while balls wait to be launched
		if (launchCount > 0)
		{
			final int t = (level % (6 * blinkInterval));
			//goes from 0 to 1 and back to 0
			int mult;
			// t runs 0..6*blinkInterval; mult = t*1024/(3*blinkInterval) reaches 2048 at the end,
			// so values above 1024 are folded back: t=3*blinkInterval gives 1024,
			// t=6*blinkInterval gives 0 again.
			if ( ( mult = (t << 10) / (3 * blinkInterval) ) > 1024) 
				mult = 2048 - mult;
			// Angles are fixed point with 10 fraction bits; this centers the sweep on 90 degrees,
			// from 90-arcRange/2 (mult 0) to 90+arcRange/2 (mult 1024).
			angle =  ( arcRange *mult - ( ( arcRange << 10) / 2 ) ) >> 10;
			angle += 90 << 10;
		}

		exploding=false;
		++level;
		if(balance>=0)
			if(level==1)
			{
				setNextState(11);
				setCommands(null, null);
				return;
			}

		exploding=(activeCount2==0);

		//drag of the paddle
		if(explodeTimer> 0){
			if(!NOTIFY_ON)
				explodeTimer = explodeTimer*dragFixedB>>10;
			else if(VIBRATE_ON)explodeTimer-=speedA<<1;
			if(explodeTimer < 0 ) explodeTimer=0;
		}
		boolean vibrateOn=VIBRATE_ON;
		boolean notifyOn=NOTIFY_ON;
		if(explodeTimer <0){
			if(!vibrateOn)
				explodeTimer = explodeTimer*dragFixedB>>10;
			else if(notifyOn)explodeTimer+=speedA<<1;
			if(explodeTimer > 0 ) explodeTimer=0;
		}
		//acceleration
		if(vibrateOn) explodeTimer-=dragFixedA;
		else if(notifyOn)explodeTimer+=dragFixedA;
		//limits
		explodeTimer=Math.min(lifeFactor,explodeTimer);
		explodeTimer=Math.max(-lifeFactor,explodeTimer);
		int boundaryLeftX=leftBound;
		// The paddle x is its left edge, so the right limit leaves room for the whole paddle
		// width.
		int boundaryRightX=boardWidthFixed-leftBound-panelWidthFixed;
		offsetX=Math.max(offsetX,boundaryLeftX);
		offsetX=Math.min(offsetX, boundaryRightX);
		// Clamping the speed to the remaining distance keeps offsetX inside the bounds after
		// offsetX+=explodeTimer later in this frame.
		explodeTimer=Math.max(explodeTimer,boundaryLeftX-offsetX);
		explodeTimer=Math.min(explodeTimer, boundaryRightX-offsetX);

		//move the shots up and check them against the bricks
		boolean hit2;
		// Counting down lets a removed slot be filled with the last shot without skipping any
		// unvisited shot.
		for(int b=obstacleCount-1;b>=0;--b) //reversed for removing elements
		{
			hit2= false;
			obstacleY[b]-=gravityFixedB;
			
			//row of the shot
			int y1=(obstacleY[b]>>10)/cellHeight;

			//columns touched by the left and the right edge of the shot
			int lft=(obstacleX[b]>>10)/cellWidth;
			// A shot wider than one cell can touch two columns; the loop stops at the first
			// occupied cell so one shot destroys one brick.
			int rit=((obstacleX[b]+boardColumnsFixed)>>10)/cellWidth;

			for(int j=lft;!hit2&&j<=rit;++j)
			{
				int cell=cellState[y1][j];

				if(cell>0)
				{
					if(hitCell(j, y1, false, 1)) spawnItem(cell,j,y1);
					//remove the shot by moving the last one into its slot
					obstacleX[b]=obstacleX[obstacleCount-1];
					obstacleY[b]=obstacleY[obstacleCount-1];
					--obstacleCount;
					hit2=true;
				}
			}
		}

		updateCars(true);
		for(int i=itemCount-1;i>=0;--i)
		{
			boolean fl=false; //item removed
			itemYPositions[i]+=itemAngles[i];
			itemAngles[i]+=gravityFixed;
			// Items fall with growing speed capped at fadeLevel2.
			itemAngles[i]=Math.min(fadeLevel2, itemAngles[i]);
			//caught by the paddle
			if(itemYPositions[i]+(spriteHeight<<10)>=posY&&itemXPositions[i]<offsetX+panelWidthFixed&&itemXPositions[i]+(spriteWidth<<10)>=offsetX)
			{
				fl=true;
				lastFrameTime+=loadGameState[itemTypes[i]];
				bonusCount2++;

				++scoreD;
				// Types 0 and 1 extend the good item streak; the other types leave it unchanged.
				if(itemTypes[i]<2)
				{
					++bonusA;
					bonusB=Math.max(bonusA, bonusB);
				}
				int prevW=boxWidth;
				paletteIndex=itemTypes[i];
				switch(itemTypes[i])
				{
				case 0:
					for(int j=spriteCount-1;j>=0;--j)
					{
						setSpriteSpeed(j, baseSpeed/5);
					}
					bonusCount=100;
					break;
				case 2: //duplicate every ball
					// Copies are capped at 64 balls; counting down visits only the balls that
					// existed before copying started, since new ones are appended.
					for(int  j=spriteCount-1;j>=0&&spriteCount<64;--j)
					{
						addSprite(carX[j],carY[j], carDirX[j]*3/4, carDirY[j]*3/4, carFinished[j], itemModes[j]);
					}

					jumpStep=1;
					bonusCount=13;
					break;
				case 3: //reset every ball to the base speed keeping its direction
					for(int j=spriteCount-1;j>=0;--j)
					{
						int velocity=baseSpeed;
						velocity=Math.min(velocity, fadeLevel2);
						// velocity ends up exactly baseSpeed unless fadeLevel2 is lower, in which
						// case the max restores baseSpeed anyway.
						velocity=Math.max(velocity, baseSpeed);

						final int angl=GlobalUtils.angleOf(carDirX[j], carDirY[j]);
						// Direction is kept by recomputing both components from the ball's angle
						// at the new speed, scaled back by 1024.
						carDirX[j]=(velocity*SinTable.lookupOffset(angl))>>10;
						carDirY[j]=(velocity*SinTable.lookup(angl))>>10;
					}

					bonusCount=12;
					break;
				case 4: //enlarge the paddle
					setPanelWidth(boxWidth+(cellWidth<<1));
					//keep the paddle centered
					int dd = (boxWidth-prevW)/2;
					offsetX-= dd<<10;
					isJumping=bannerBelow=false;
					bonusCount=18;
					break;
				case 5: //extra life
					++lives;
					bonusCount=14;
					break;
				case 1: //shrink the paddle
					setPanelWidth(3*boxWidth/4);
					//keep the paddle centered
					dd = (prevW-boxWidth)/2;
					offsetX+= (dd<<10);
					isJumping=bannerBelow=false;
					bonusCount=101;
					break;
				case 6:
					bannerBelow=true;
					isJumping=false;
					jumpStep=1;
					bonusCount=20;
					break;
				case 7: //barrier
					jumpStep=500;
					isJumping=bannerBelow=false;
					bonusCount=16;
					break;

				case 8: //paddle shoots
					isJumping=true;
					bannerBelow=false;
					jumpStep=1;
					bonusCount=19;
					break;

				}

				if(spriteCount>0)
				{
					animTimer=blinkInterval;
					drawStatus(false,true,true);
				}

				// Items are removed by index while counting down, so the next index checked was
				// not moved.
				removeEntry(i);
			}

			//fell below the paddle
			if(!fl&&itemYPositions[i]>posY+bandFixed)
			{
				++scoreD;
				removeEntry(i);
			}
		}

		if(snapshotTime!=lastFrameTime&&balance>0)
			drawStatus((launchCount==0), false, false);

		if(spriteCount==0)
		{
			animTicks=posY;
		}

		if(activeCount2<=0)exploding=true;

		{
			// The view tracks four rows above animTicks, which follows the paddle while no ball is
			// in play.
			int absPosY=animTicks-(rowPixelHeight<<2);
			updateViewport(absPosY>>10);
		}

		offsetX+=explodeTimer;

		if(posY>explodeFrame)
		{
			posY-=ballSpeed;

			if(posY<explodeFrame)posY=explodeFrame;
		}else
			if(animTicks<posY-3*rowPixelHeight&&MUSIC_ON&&posY>3*rowPixelHeight)
			{
				int shared= posY-ballSpeed;
				int gridPositon=shared>>10;
				int u=gridPositon/cellHeight;

				//scroll only when the rows ahead hold nothing but walls
				boolean succ=true;
				// Row 0 and columns 0 and 14 are skipped because they hold the border walls; type
				// 5 cells count as walls.
				for(int i=Math.max(1, u-3);succ&&i<=u;++i)
				{
					for(int n=1;succ&&n<14;++n)
					{
						if(cellState[i][n]>0&&cellState[i][n]!=5)succ=false;
					}
				}
				if(succ)
				{
					countRowEdges(u);

					// explodeFrame becomes the new paddle target, so the paddle then moves up by
					// ballSpeed per frame until it stops there.
					explodeFrame=u*rowPixelHeight;
				}
			}

		//state check
		if(gameOver)
		{
			setNextState(9);
			gameRunning=false;
			setCommands(null, null);
		}
		else if(exploding)
		{
			// Balls still in play are given back as lives, but never more than were launched in
			// the last volley.
			lives+=Math.min(spriteCount, lifeCount);
			addBrickLayout();

			saveBricks();

			try{
				// Dividing by zero balls launched throws ArithmeticException; the catch turns that
				// into a rate of 0.
				durationB=(1000*clickCount)/bonusD ;
			}catch(Exception dive){durationB=0;}

			try{
				durationC=(1000*clickCount)/bonusC;
			}catch(Exception dive){durationC=0;}

			// level frames times the frame delay gives the level time; a zero divisor here would
			// throw, since this division has no catch.
			int divisor=(int)(level*frameDelayMicros);

			// chanceLevel is the climbed distance in thousandths of a row: two rows climbed gives
			// 2000.
			chanceLevel=fromFixedRounded(((scrollTarget-posY)*1000))/cellHeight;

			durationA = 1000000 * clickCount / divisor;

			//round the values down to tens
			durationB=(durationB/10)*10;
			durationC=(durationC/10)*10;
			chanceLevel=(chanceLevel/10)*10;
			durationA=(durationA/10)*10;

			hasUpgradeB=hasUpgradeA=hasUpgradeD=hasUpgradeC=false;
			
			if(flagCount==0)hasUpgradeB=true;
			if(bonusCount2==scoreD)hasUpgradeD=true;
			if(aliveCount==0)hasUpgradeC=true;
			
			if(hasUpgradeB&&hasUpgradeD&&hasUpgradeC)hasUpgradeA=true;

			if(comboCount==1){
				rangeLevel++;
			}
			fireLevel++;

			capacity = 0;
			// Example: durationB 500, durationA 200, 3 items caught, durationC 0 gives
			// 50+100+300+0 = 450.
			capacity+=100*durationB/1000;
			capacity+=500*durationA/1000;
			capacity+=100*bonusCount2;
			capacity+=durationC; 
			
			regenRate=1000;
			regenRate+=50*attackLevel;
			regenRate+=50*defenseLevel;
			regenRate+=50*bonusCount2;
			regenRate+=500*rangeLevel;
			regenRate+=200 * fireLevel;
			regenRate+=chanceLevel/50;
			
			// regenRate is a multiplier in thousandths, so 1000 leaves capacity unchanged and 1500
			// raises it by half.
			final long divistion=(capacity * regenRate)/1000;
			
			elapsedTicks = divistion;

			//multipliers
			if(hasUpgradeB)elapsedTicks<<=1;
			if(hasUpgradeC)elapsedTicks<<=1;
			if(hasUpgradeD)elapsedTicks<<=1;
			if(hasUpgradeA)elapsedTicks*=5;
			
			setCommands(cmdUpgrades, null);
			canvas.setPaused(true);
			applyFrameRate(canvas.getElapsed()+1000); //one second

			setNextState(8);
			flashTicks=posY;
		}

		else if(backPressed)
		{
			resetGameBoard();
			setNextState(2);
		}else
			if(actionHeld)
			{
				setNextState(18);
			}

		else if(pauseRequested)
		{
			enterSaveScreen(true);
		}else
			if(endRequested||downPressedCmd)
			{
				if(balance>0)setCommands(cmdScores, backCommand2);
				else setCommands(cmdPlay, backCommand2);
			}

		//release the balls held on the paddle
		if((bannerBelow&&fireHeld)||(soundOn&&!bannerBelow))
		{
			int mag=0;
			// mag is the paddle speed as a fraction of its maximum (1024 = full), so a moving
			// paddle adds sideways speed up to fadeLevel2/2.
			mag=(explodeTimer<<10)/lifeFactor; 

			for(int k=spriteCount-1;k>=0;--k)
			{
				if(carFinished[k])
				{
					carFinished[k]=false;
					carX[k]=offsetX+ panelHalfFixed+((panelHalfFixed*itemModes[k])>>10)-boardOffsetX;
					carY[k]=posY-markerFixed ;
					carDirX[k]+=(mag*(fadeLevel2/2))>>10;
				}
			}
		}

		if(fireHeld)
		{
			if(launchCount>0)
			{
				if(balance>0)drawStatus(true, true, false);
				comboCount++;
			}

			int cang;
			cang=angle;
			final int aRight=(90<<10)-(arcRange/2); //right bound of the aiming arc
			final int aLeft=(90<<10)+(arcRange/2); //left bound of the aiming arc
			// Neighbouring balls are spread 2 degrees apart; arr is half the spread,
			// 2*(launchCount/2) degrees in fixed point.
			final int arr=(((launchCount/2)<<10)<<2)/(2); //half the spread of the volley
			//keep the whole volley inside the aiming arc
			if((cang+arr)>aLeft) cang = aLeft-arr;
			else if((cang-arr)<aRight)cang = aRight+arr;

			int execuX=offsetX+panelHalfFixed-boardOffsetX;
			int dix=0,diy=0; //directions x y
			for(int i=0;i<launchCount;++i)
			{
				int shotAngle=cang;
				if(!(i<=0))
				{
					// Ball i goes (i+1)/2 steps of 2 degrees to alternating sides: i=1 right by 2,
					// i=2 left by 2, i=3 right by 4.
					if(i%2==1) //alternate right and left of the aim
					{
						shotAngle=cang-(((((i+1)/2)<<10)<<2)/2);
					}else
					{
						shotAngle=cang+((((i+1)/2)<<10<<2)/2);
					}

				}
				dix=baseSpeed*SinTable.lookupOffset(shotAngle);
				dix = dix>>10;
				diy=baseSpeed*SinTable.lookup(shotAngle);
				diy = diy>>10;
				
				addSprite(execuX,posY-markerFixed, dix, -diy, false, 0);

				++bonusD;
			
				--lives;
			}

			launchCount=0;
			//fire a shot from each end of the paddle
			if(isJumping&&obstacleCount<6)
			{
				int i=obstacleCount;
				int tsX1=offsetX;
				int tsX2=offsetX+panelWidthFixed-boardColumnsFixed;

				obstacleX[i]=tsX1;
				obstacleY[i]=posY-rowPixelHeight/2-boardRowsFixed;
				++obstacleCount;

				obstacleX[obstacleCount]=tsX2;
				obstacleY[obstacleCount]=posY-rowPixelHeight/2-boardRowsFixed;
				++obstacleCount;
			}
		}
	}

	private void addBrickLayout(){
		for(int n=0;n<brickCounts.length;++n) //add the run's bricks to the totals
		{
			brickCounts[n]+=brickLayout[n];
		}
	}

	private void updateUpgradeMenu()
	{
		setCommands(cmdPlay, null);

		boolean upgraded=false;
		if(selectPrev)--focusIndex;
		else if(downPressed)++focusIndex;

		//wrap around, -1 is the close entry
		if(focusIndex<-1)
			focusIndex = labelIds.length - 1;
		else if(focusIndex>labelIds.length-1)focusIndex=-1;

		int speed = (int) canvas.getRate();
		//scroll
		if(SFX_ON)
		{
			// Scroll speed is 100 pixels per second divided by the frame rate, in fixed point;
			// loadX stays between loadLimit and 0.
			loadX-=(100<<20)/(speed)>>10;
		}else if(MUSIC_ON) loadX+=(100<<20)/(speed)>>10;
		loadX=Math.max(loadLimit,loadX);
		loadX=Math.min(0,loadX);

		initialized=false;
		//the focused upgrade can be bought when it is not maxed out and enough bricks are collected
		if(focusIndex>=0&&upgradeLevels[focusIndex]<cellWidths[focusIndex])
		{
			initialized=true;

			// Buying needs every brick kind to reach its cost; tileLookup rows must be no longer
			// than brickCounts.
			for(int y=0;y<tileLookup[focusIndex].length;++y)
			{
				initialized=initialized&&tileLookup[focusIndex][y]<=brickCounts[y];
			}
		}

		if(fireHeld)
		{
			if(initialized)
			{
				++upgradeLevels[focusIndex];

				//pay the bricks
				for(int n=0;n<tileLookup[focusIndex].length;++n)
				{
					brickCounts[n]-=tileLookup[focusIndex][n];
				}

				recalcTileLookup(focusIndex);

				gridColumnOffsets[focusIndex]=SCORE_TABLE[focusIndex]+upgradeLevels[focusIndex];
			}
		}else if(actionHeld) //save when going back
		{
			saveUpgrades();

			saveBricks();

			setNextState(3);

			return;
		}
	}

	//brick cost of the next level of an upgrade
	private void recalcTileLookup(int index)
	{
		int lower=upgradeLevels[index];
		for(int f=0;f<tileLookup[index].length;++f)
		{
			// Cost grows linearly: at level 2 each brick kind costs three times its base value.
			tileLookup[index][f]=TILE_TABLE[index][f]*(lower+1);
		}
	}

	private void updateSelection()
	{
		if(keyPrev)
		{
			--bounceTimer;
			bounceTimer=Math.max(0,bounceTimer);
			bounceStart=gridColumnOffsets[bounceTimer]<<10;
		}
		else if(keyNext)
		{
			++bounceTimer;
			bounceTimer=Math.min(gridColumnOffsets.length-1,bounceTimer);
			bounceStart=gridColumnOffsets[bounceTimer]<<10;
		}

		boolean canUp=false;
		boolean canDown=false;
		if(selectPrev)
		{
			bounceStart-=1024;
			bounceCount=0;
			canUp=true;
		}else if(VIBRATE_ON)
		{
			canUp=true;
		}
		else if(downPressed)
		{
			bounceStart+=1024;
			bounceCount=0;

			canDown=true;
		}
		else if(NOTIFY_ON)
		{
			canDown=true;
		}

		if(!canDown&&!canUp)
		{
			bounceCount=0;
			// Without input the selected value is reset to its stored position, dropping the
			// accumulated speed.
			bounceStart=gridColumnOffsets[bounceTimer]<<10;
		}

		//held keys speed up the change
		if(canDown)
		{
			bounceCount+=piScaled;
		}else if(canUp)
		{
			bounceCount-=piScaled;
		}
		bounceStart+=bounceCount;
		gridColumnOffsets[bounceTimer]=fromFixedRounded(bounceStart);
		// The chosen value is kept within baseValues up to baseValues plus the bought upgrade
		// level.
		gridColumnOffsets[bounceTimer]=Math.max(baseValues[bounceTimer], gridColumnOffsets[bounceTimer]);

		gridColumnOffsets[bounceTimer]=Math.min(gridColumnOffsets[bounceTimer], baseValues[bounceTimer]+upgradeLevels[bounceTimer]);
		++bounceEnd;

		//a changing level value reloads the preview
		if((bounceCount!=0)&&(bounceTimer==3))
		{
			bounceEnd=0;
			hasBounced=false;
		}

		if(fireHeld)
		{
			balance=gridColumnOffsets[3];
			lives=gridColumnOffsets[0];
			bounceStep=gridColumnOffsets[2];

			fireLevel=rangeLevel=0;
			setPanelWidth(((hudLeft<<10)+((gridColumnOffsets[1]<<10)/4)*cellWidth)>>10);

			lastFrameTime=0;
			for(int y=0;y<brickDurations.length;++y)brickDurations[y]=0;

			saveSetup();

			setCommands(cmdScores, null);

			idleTime=0;
			setNextState(26);
			return;
		}else if(actionHeld)
		{
			saveSetup();
			setCommands(cancelCommand, null);
			clearGrid();
			loadLevelRows(0);
			initBoard();

			setNextState(2);
			return;
		}

		//load the preview of the selected level
		if(!hasBounced&&bounceEnd>=1) 
		{
			clearGrid();
			loadLevelRows(gridColumnOffsets[3]);

			// The preview adds a top wall across all 15 columns and side walls in columns 0 and 14
			// for rows 1 to 29.
			for(int f=0;f<15;++f)setCell(f, 0, 5,true); //top wall

			for(int f=1;f<30;++f)
			{
				setCell(0, f, 5,true);
				setCell(14, f, 5,true);
			}
			initBoard();
			hasBounced=true;
		}
	}

	//count the wall cells at both ends of a row
	private void countRowEdges(int row){
		boolean stop=false;
		speedLevel=0;
		for(int f=0;!stop&&f<14;++f)
		{
			if(cellState[row][f]==5)++speedLevel;
			else stop=true;
		}
		stop=false;
		speedDivisor2=0;
		// Scanning from both ends counts separately, so an all wall row counts 14 from the left
		// and 15 from the right.
		for(int f=14;!stop&&f>=0;--f)
		{
			if(cellState[row][f]==5)++speedDivisor2;
			else stop=true;
		}
	}

	private void updatePausedScores()
	{
		if (paused)
		{
			for (int y = 0; y < keysDown.length; ++y) {keysDown[y] = false;}
			
			accumulateStats(); 
			
			brickDurations[2] += 1;
			brickDurations[3] += lastFrameTime;
			
			for (int y = 0; y < brickDurations.length; ++y) 
				keysDown[y] = advanceBrickTimer(y, brickDurations[y], true);
			
			saveStats();

			addBrickLayout();

			saveBricks();
			resetGameBoard();

			long diff =  lastFrameTime ;
			
			//insert the score into the sorted high score table
			int rank = 0;
			// The table is kept sorted from best down; only a score strictly greater than an entry
			// is inserted, so ties go below older ones.
			for (; rank < 100; ++rank)
			{
				if (diff > scoreTable[rank][1])
				{
					// Starting at 98 drops the last of the 100 entries and moves each lower entry
					// one place without overwriting.
					for (int c = 98; c >= rank; --c) //shift the lower entries down
					{
						scoreTable[c + 1][0] = scoreTable[c][0];
						scoreTable[c + 1][1] = scoreTable[c][1];
					}
					
					scoreTable[rank][0] = balance;
					scoreTable[rank][1] = diff;
					pauseCount =rank;
					
					saveLongGrid(scoreTable, "SCORES");
					
					break;
				}
			}

			resetGame();
			// The list view starts two entries above the new rank, in fixed point, not before the
			// first entry.
			firstIndex = Math.max(0, (rank - 2) << 10);
			jumpTimer = 0;
			setNextState(24);
		}

		jumpTimer++;
	}
	
	private void resetGameBoard()
	{
		for (int a = 0; a < gameBoard.length; ++a)
			for (int b = 0; b < gameBoard[a].length; ++b)
				gameBoard[a][b] = 0;
		
		// A -1 in the first cell marks the saved game as empty.
		gameBoard[0][0] = -1L;
		saveLongGrid(gameBoard, "INGAME");
	}
}
