package com.melretor.idre;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

// This class arrange the boxes.
public final class CBoxArranger implements Serializable
{
	protected CBook BookObj = null;

// The matrix.
	int						Rows, Columns;
	CCell[][]				Matrix;
	ArrayList				BoxList;
	int						MissingWidth, MissingHeight;
	CRect					Container;
	int						GridSize = 0;
	
	public CBoxArranger()
	{
		Rows = 0;
		Columns = 0;
		MissingWidth = 0;
		MissingHeight = 0;
		GridSize = 0;
	}
	
	// Initialize on a particular band
	public void Init(ArrayList vBoxList, int vMissingWidth, int vMissingHeight, CRect vOrigContainer)
	{
		// Resets the grid so a second Init on the same object starts from an empty band; BoxList
		// and Container are kept by reference, not copied.
		Rows = 0;
		Columns = 0;
		BoxList = vBoxList;
		MissingWidth = vMissingWidth;
		MissingHeight = vMissingHeight;
		Container = vOrigContainer;
	
		int r, c, b, i;
		// HorizDiv and VertDiv collect the distinct edge coordinates of all boxes, kept in
		// ascending order with no duplicates, so consecutive pairs bound one grid row or column.
		ArrayList HorizDiv = new ArrayList();
		ArrayList VertDiv = new ArrayList();
		
		// Puts each box Rect into the grid
		for (b = 0; b < BoxList.size(); b++)
		{
			ARptBox box = (ARptBox) BoxList.get(b);
			int BoxX = box.XPos;
			int BoxY = box.YPos; 
			int BoxW = box.Width;
			int BoxH = box.Height;
			
			// Horizontally
			for (r = 0; r < HorizDiv.size() && ((Integer) HorizDiv.get(r)).intValue() != BoxY; r++);
			if (r == HorizDiv.size())
			{
				// Optimize in order to have the resulting list ordered
				for (i = 0; i < HorizDiv.size() && ((Integer) HorizDiv.get(i)).intValue() <= BoxY; i++);
				HorizDiv.add(i, new Integer(BoxY));
			}
			for (r = 0; r < HorizDiv.size() && ((Integer) HorizDiv.get(r)).intValue() != BoxY + BoxH; r++);
			if (r == HorizDiv.size())
			{
				for (i = 0; i < HorizDiv.size() && ((Integer) HorizDiv.get(i)).intValue() <= BoxY + BoxH; i++);
				HorizDiv.add(i, new Integer(BoxY + BoxH));
			}
			
			// Vertically
			for (c = 0; c < VertDiv.size() && ((Integer) VertDiv.get(c)).intValue() != BoxX; c++);
			if (c == VertDiv.size())
			{
				for (i = 0; i < VertDiv.size() && ((Integer) VertDiv.get(i)).intValue() <= BoxX; i++);
				VertDiv.add(i, new Integer(BoxX));
			}
			for (c = 0; c < VertDiv.size() && ((Integer) VertDiv.get(c)).intValue() != BoxX + BoxW; c++);
			if (c == VertDiv.size())
			{
				for (i = 0; i < VertDiv.size() && ((Integer) VertDiv.get(i)).intValue() <= BoxX + BoxW; i++);
				VertDiv.add(i, new Integer(BoxX + BoxW));
			}
		}
		// Put each box in its cells
		Matrix = new CCell[HorizDiv.size()][VertDiv.size()];
		for (r = 0; r < HorizDiv.size() - 1; r++)
			for (c = 0; c < VertDiv.size() - 1; c++)
			{
				CCell NewCell = new CCell();
				Matrix[r][c] = NewCell;
				NewCell.Top = ((Integer) HorizDiv.get(r)).intValue();
				NewCell.Height = ((Integer) HorizDiv.get(r + 1)).intValue() - ((Integer) HorizDiv.get(r)).intValue();
				NewCell.Left = ((Integer) VertDiv.get(c)).intValue();
				NewCell.Width = ((Integer) VertDiv.get(c + 1)).intValue() - ((Integer) VertDiv.get(c)).intValue();
				
				// Add boxes, only the ones contained in the cell
				for (b = 0; b < BoxList.size(); b++)
				{
					ARptBox box = (ARptBox) BoxList.get(b);
					int BoxX = box.XPos;
					int BoxY = box.YPos; 
					int BoxW = box.Width;
					int BoxH = box.Height;
					
					// A box is listed in every cell it fully covers, so one box can sit in several
					// cells; since cells come from box edges, a covered cell is always wholly
					// inside the box.
					if (BoxX <= NewCell.Left && BoxX + BoxW >= NewCell.Left + NewCell.Width && BoxY <= NewCell.Top && BoxY + BoxH >= NewCell.Top + NewCell.Height)
						NewCell.BoxList.add(box);
				}
			}
		// With an empty box list both division lists are empty, and Rows and Columns become -1,
		// not 0.
		Rows = HorizDiv.size() - 1;
		Columns = VertDiv.size() - 1;
	}
	
	// This procedure modify the grid trying to compensate for the missing size in the page
	public void Arrange(int vGridSize)
	{
		// Nothing to stretch when there is no grid; callers rely on Init having run first.
		if (Rows <= 0 || Columns <= 0)
			return;
		GridSize = vGridSize;
		
		// Horizzontal stretching
		if (MissingWidth != 0)
			ArrangeBand(false);
		// Vertical stretching
		if (MissingHeight != 0)
			ArrangeBand(true);
	}
	
	// This function arrange the boxes in one band for a particular direction of the band
	public void ArrangeBand(boolean flVertical)
	{
		int SizeCanBeStretched = 0;
		// Indexed by row when vertical and by column otherwise; a band is fixed as soon as one box
		// in it has a resize mode other than 3.
		boolean[] IsBandFixed = new boolean[flVertical ? Rows : Columns];
		boolean[] EmptyBand = new boolean[flVertical ? Rows : Columns];
		
		int MissingSize = flVertical ? MissingHeight : MissingWidth;
		int EmptySizeCanBeStretched = 0;
		
		// This is a first sweep were the total size of the row or col in a band in computed.
		// We specify also if a row or col band can be expanded.
		for (int c1 = 0; c1 < (flVertical ? Rows : Columns); c1++) 
		{
			EmptyBand[c1] = true;
			IsBandFixed[c1] = false;
			
			for (int c2 = 0; c2 < (flVertical ? Columns : Rows); c2++)
			{
				CCell Cell;
				if (flVertical)
					Cell = Matrix[c1][c2];
				else
					Cell = Matrix[c2][c1];
				
				if (Cell.BoxList.size() > 0)
				{
					EmptyBand[c1] = false;
					
					for (int b = 0; b < Cell.BoxList.size(); b++)
					{
						ARptBox box = (ARptBox) Cell.BoxList.get(b);
						IsBandFixed[c1] |= (flVertical ? box.VRsz : box.HRsz) != 3; // Is not stretchable
					}
				}
			}
			// Fill SizeCanBeStretched or EmptySizeCanBeStretched
			if (!IsBandFixed[c1])
			{
				if (EmptyBand[c1])
					EmptySizeCanBeStretched += (flVertical ? Matrix[c1][0].Height : Matrix[0][c1].Width) * MissingSize / (flVertical ? Container.height : Container.width);
				else
					SizeCanBeStretched += (flVertical ? Matrix[c1][0].Height : Matrix[0][c1].Width) - GridSize;
			}
		}
		if (GridSize > 0)
			EmptySizeCanBeStretched = ((int) ((float) EmptySizeCanBeStretched / GridSize)) * GridSize;
		
		// MissingSize - EmptySizeCanBeStretched is the total size available among the rows and cols SizeCanBeStretched
		int OrigMissingSize = MissingSize;
		// What is left after empty bands is shared among non-empty stretchable bands, capped at
		// what they can give up.
		MissingSize -= EmptySizeCanBeStretched;
		// Can be set some limit here on the stretching amount
		if (MissingSize > SizeCanBeStretched)
			MissingSize = SizeCanBeStretched;

		// Second sweep
		if (OrigMissingSize == 0)
			return;
		for (int c1 = 0; c1 < (flVertical ? Rows : Columns); c1++)
		{
			int DeltaSize = 0;
			
			if (!IsBandFixed[c1])
			{
				if (EmptyBand[c1])
					DeltaSize = (flVertical ? Matrix[c1][0].Height : Matrix[0][c1].Width) * OrigMissingSize / (flVertical ? Container.height : Container.width);
				else if (SizeCanBeStretched != 0)
					DeltaSize = ((flVertical ? Matrix[c1][0].Height : Matrix[0][c1].Width) - GridSize) * MissingSize / SizeCanBeStretched;
			}
			
			if (DeltaSize != 0) 
			{
				for (int c2 = 0; c2 < (flVertical ? Columns : Rows); c2++)
				{
					CCell Cell;
					if (flVertical)
						Cell = Matrix[c1][c2];
					else
						Cell = Matrix[c2][c1];

					if (flVertical)
						Cell.Height -= DeltaSize;	// Row is reduced in size
					else
						Cell.Width -= DeltaSize;	// Col is reduced in size
				}
				
				// The subsequent rows or cols have their position corrected
				for (int i1 = c1 + 1; i1 < (flVertical ? Rows : Columns); i1++)
					for (int i2 = 0; i2 < (flVertical ? Columns : Rows); i2++)
					{
						CCell OtherCell;
						if (flVertical)
							OtherCell = Matrix[i1][i2];
						else
							OtherCell = Matrix[i2][i1];
						if (flVertical)
							OtherCell.Top -= DeltaSize;	// This Row(s) is moved up
						else
							OtherCell.Left -= DeltaSize;	// This Col(s) is moved left
					}
			}
		}
	}
	
	// This procedure is called to apply the Top, Left, Width, Height to the Boxes from the calculated size and position for the cells in the grid
	public void Apply(boolean KeepInside)
	{
		// In order to avoid a particular box to be allocated in two different bands like it was one band, we have to process separately the two bands.
		if (MissingWidth != 0)
			ApplyBand(false);
		if (MissingHeight != 0)
			ApplyBand(true);

		// Ensure all boxes are kept into the container
		if (KeepInside)
			DoKeepInside();
	}

	/**
	 * Builds one CCell per box holding its new position and size in the given direction, then
	 * writes them into the boxes.
	 */
	public void ApplyBand(boolean flVertical)
	{
		HashMap ChangedBoxes = new HashMap();
		CCell ChgBox;
		ARptBox box;
		int c1, c2, b;

		// Pass 1	: Compute top/left and width/height of each box to be changed (changes are in the internal units)
		for (c1 = 0; c1 < (flVertical ? Columns : Rows); c1++)
			for (c2 = 0; c2 < (flVertical ? Rows : Columns); c2++)
			{
				CCell Cell;
				if (flVertical)
					Cell = Matrix[c2][c1];
				else
					Cell = Matrix[c1][c2];
				if (Cell.BoxList.size() > 0)
					for (b = 0; b < Cell.BoxList.size(); b++)
					{
						box = (ARptBox) Cell.BoxList.get(b);
						ChgBox = (CCell)ChangedBoxes.get(box);
						if (ChgBox == null)
						{
							ChgBox = new CCell();
							if (flVertical)
								ChgBox.Top = Cell.Top;
							else
								ChgBox.Left = Cell.Left;
							ChangedBoxes.put(box, ChgBox);
						}
						// A cell with the same start as the box's first cell lies in the same
						// band, so the accumulated size restarts instead of adding a parallel
						// cell.
						if (ChgBox.Left == Cell.Left)	// this bands doesn't hold this cell
							ChgBox.Width = 0;			// so it doesn't have to influence the position (top=0-height)
						if (ChgBox.Top == Cell.Top)
							ChgBox.Height = 0;
						if (flVertical)		// vertically the boxes are one over the other and we want to simulate the moving of a 0 height block
							ChgBox.Height += Cell.Height;
						else
							ChgBox.Width += Cell.Width;
					}
			}

		// Round the heights and the widths to the nearest GridSize
		if (GridSize > 0)
		{
			Iterator pos = ChangedBoxes.keySet().iterator();
			while (pos.hasNext())
			{
				box = (ARptBox) pos.next();
				ChgBox = (CCell)ChangedBoxes.get(box);
				if (box == null || ChgBox == null)
					continue;
				if (flVertical)
				{
					// Rounds half up to the nearest grid step, e.g. 24 with GridSize 10 gives 20
					// and 25 gives 30.
					ChgBox.Top = ((int) (ChgBox.Top / (float) GridSize + 0.5)) * GridSize;
					ChgBox.Height = ((int) (ChgBox.Height / (float) GridSize + 0.5)) * GridSize;
				}
				else
				{
					ChgBox.Left = ((int) (ChgBox.Left / (float) GridSize + 0.5)) * GridSize;
					ChgBox.Width = ((int) (ChgBox.Width / (float) GridSize + 0.5)) * GridSize;
				}
			}
		}
		
		// Pass 2	: Apply the new positions and/or sizes
		Iterator pos = ChangedBoxes.keySet().iterator();
		while (pos.hasNext())
		{
			box = (ARptBox) pos.next();
			ChgBox = (CCell)ChangedBoxes.get(box);
			if (box == null || ChgBox == null)
				continue;
			if (flVertical)
			{
				// Resize modes 2 and 3 allow moving; only mode 3 also allows resizing.
				if (box.VRsz >= 2)
				{
					if (BookObj != null && BookObj.DTTObj.MsgLevel >= 4 && box.YPos != ChgBox.Top)
						BookObj.AddVerboseMsg(BookObj.Parent.GetRTCGuid(box.ParentRptBox.BoxID),
											  506, "CBoxArranger.ApplyBand",
											  "Box " + BookObj.Parent.GetObjName(box.ParentRptBox.BoxID) + ": Box moved and changed Top from " + BookObj.InternalUnitToString(box.YPos) + " to " + BookObj.InternalUnitToString(ChgBox.Top));
					box.YPos = ChgBox.Top;
				}
				if (box.VRsz == 3)	// Is flagged stretchable
				{
					if (BookObj != null && BookObj.DTTObj.MsgLevel >= 4 && box.Height != ChgBox.Height)
						BookObj.AddVerboseMsg(BookObj.Parent.GetRTCGuid(box.ParentRptBox.BoxID),
											  507, "CBoxArranger.ApplyBand",
											  "Box " + BookObj.Parent.GetObjName(box.ParentRptBox.BoxID) + ": Box adapted and changed Height from " + BookObj.InternalUnitToString(box.Height) + " to " + BookObj.InternalUnitToString(ChgBox.Height));
					box.Height = ChgBox.Height;
				}
			}
			else
			{
				if (box.HRsz >= 2)
				{
					if (BookObj != null && BookObj.DTTObj.MsgLevel >= 4 && box.XPos != ChgBox.Left)
						BookObj.AddVerboseMsg(BookObj.Parent.GetRTCGuid(box.ParentRptBox.BoxID),
											  506, "CBoxArranger.ApplyBand",
											  "Box " + BookObj.Parent.GetObjName(box.ParentRptBox.BoxID) + ": Box moved and changed Left from " + BookObj.InternalUnitToString(box.XPos) + " to " + BookObj.InternalUnitToString(ChgBox.Left));
					box.XPos = ChgBox.Left;
				}
				if (box.HRsz == 3)	// Is flagged stretchable
				{
					if (BookObj != null && BookObj.DTTObj.MsgLevel >= 4 && box.Width != ChgBox.Width)
						BookObj.AddVerboseMsg(BookObj.Parent.GetRTCGuid(box.ParentRptBox.BoxID),
											  507, "CBoxArranger.ApplyBand",
											  "Box " + BookObj.Parent.GetObjName(box.ParentRptBox.BoxID) + ": Box adapted and changed Width from " + BookObj.InternalUnitToString(box.Width) + " to " + BookObj.InternalUnitToString(ChgBox.Width));
					box.Width = ChgBox.Width;
				}
			}
		}
	}

	/**
	 * Shrinks boxes larger than the container first, then shifts them back inside; the shifts use
	 * the already clipped width and height.
	 */
	public void DoKeepInside()
	{
		for (int b = 0; b < BoxList.size(); b++)
		{
			ARptBox box = (ARptBox) BoxList.get(b);
			CRect BoxRect = new CRect(box.XPos, box.YPos, box.XPos + box.Width, box.YPos + box.Height);
			CRect IR = new CRect();
			IR.Intersect(Container, BoxRect);
			// Compares references, not contents, so this branch is taken for every box.
			if (IR != BoxRect)	// is outside or exits
			{
				if (BoxRect.width > Container.width)
				{
					if (BookObj != null && BookObj.DTTObj.MsgLevel >= 4 && box.Width != Container.width)
						BookObj.AddVerboseMsg(BookObj.Parent.GetRTCGuid(box.ParentRptBox.BoxID),
											  508, "CBoxArranger.DoKeepInside",
											  "Box " + BookObj.Parent.GetObjName(box.ParentRptBox.BoxID) + ": Box was too big for its container and changed Width from " + BookObj.InternalUnitToString(box.Width) + " to " + BookObj.InternalUnitToString(Container.width));
					box.Width = Container.width;
					BoxRect.setRight(BoxRect.left() + Container.width);
				}
				if (BoxRect.height > Container.height)
				{
					if (BookObj != null && BookObj.DTTObj.MsgLevel >= 4 && box.Height != Container.height)
						BookObj.AddVerboseMsg(BookObj.Parent.GetRTCGuid(box.ParentRptBox.BoxID),
											  508, "CBoxArranger.DoKeepInside",
											  "Box " + BookObj.Parent.GetObjName(box.ParentRptBox.BoxID) + ": Box was too big for its container and changed Height from " + BookObj.InternalUnitToString(box.Height) + " to " + BookObj.InternalUnitToString(Container.height));
					box.Height = Container.height;
					BoxRect.setBottom(BoxRect.top() + Container.height);
				}
				// Left and top clamp to 0, not to the container's own left or top.
				if (BoxRect.left() < 0)
				{
					if (BookObj != null && BookObj.DTTObj.MsgLevel >= 4)
						BookObj.AddVerboseMsg(BookObj.Parent.GetRTCGuid(box.ParentRptBox.BoxID),
											  509, "CBoxArranger.DoKeepInside",
											  "Box " + BookObj.Parent.GetObjName(box.ParentRptBox.BoxID) + ": Box was exiting from its container and moved horizzontally from " + BookObj.InternalUnitToString(box.XPos) + " to " + BookObj.InternalUnitToString(0));
					box.XPos = 0;
				}
				if (BoxRect.top() < 0)
				{
					if (BookObj != null && BookObj.DTTObj.MsgLevel >= 4)
						BookObj.AddVerboseMsg(BookObj.Parent.GetRTCGuid(box.ParentRptBox.BoxID),
											  509, "CBoxArranger.DoKeepInside",
											  "Box " + BookObj.Parent.GetObjName(box.ParentRptBox.BoxID) + ": Box was exiting from its container and moved vertically from " + BookObj.InternalUnitToString(box.YPos) + " to " + BookObj.InternalUnitToString(0));
					box.YPos = 0;
				}
				if (BoxRect.right() > Container.right())
				{
					if (BookObj != null && BookObj.DTTObj.MsgLevel >= 4)
						BookObj.AddVerboseMsg(BookObj.Parent.GetRTCGuid(box.ParentRptBox.BoxID),
											  509, "CBoxArranger.DoKeepInside",
											  "Box " + BookObj.Parent.GetObjName(box.ParentRptBox.BoxID) + ": Box was exiting from its container and moved horizzontally from " + BookObj.InternalUnitToString(box.XPos) + " to " + BookObj.InternalUnitToString(Container.right() - BoxRect.width));
					box.XPos = Container.right() - BoxRect.width;
				}
				if (BoxRect.bottom() > Container.bottom())
				{
					if (BookObj != null && BookObj.DTTObj.MsgLevel >= 4)
						BookObj.AddVerboseMsg(BookObj.Parent.GetRTCGuid(box.ParentRptBox.BoxID),
											  509, "CBoxArranger.DoKeepInside",
											  "Box " + BookObj.Parent.GetObjName(box.ParentRptBox.BoxID) + ": Box was exiting from its container and moved vertically from " + BookObj.InternalUnitToString(box.YPos) + " to " + BookObj.InternalUnitToString(Container.bottom() - BoxRect.height));
					box.YPos = Container.bottom() - BoxRect.height;
				}
			}
		}
	}
}
