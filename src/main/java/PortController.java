/**
 * Sends port reads and writes to the input, VDP and sound devices.
 */
public final class PortController {
	
	private InputDevice inputs;
	private SoundChip soundChip;
	private Vdp vdp;
	
	// port control toggles
	private int portA;
	private int portB;

	private boolean exportConsole;
	
	public PortController(Vdp vdp, InputDevice inputs, SoundChip soundChip) {
		this.inputs = inputs;
		this.vdp = vdp;
		this.soundChip = soundChip;
		
		portA = 0;
		portB = 0;
		
		exportConsole = true;
	}

	public int readPort(int port) {
		
		// unlisted ports read 0xFF
		int valueToReturn = 0xFF;
		
		switch (port) {
			case 0: {
				int chipStatus = inputs.readStatus();
				// Bit 6 follows the console's region and overrides what the status read returned.
				if (exportConsole) {
					valueToReturn = (chipStatus | 0x40); // bit 6 set on an export console
				}
				else {
					valueToReturn = (chipStatus & ~0x40); // bit 6 cleared otherwise
				}				
				break;	
			}
			case 1: {
				valueToReturn = 0;
				break;	
			}
			case 2: {
				valueToReturn = 0;
				break;	
			}
			case 3: {
				valueToReturn = 0;
				break;	
			}
			case 4: {
				valueToReturn = 0;
				break;	
			}
			case 5: {
				valueToReturn = 0;
				break;	
			}			
			case 192: {
				valueToReturn = inputs.readPortA();
				break;	
			}
			// port B with the port 63 toggles in bits 6 and 7
			case 193: {
				int a = inputs.readPortB();
				
				// bit 6 from portA
				if (portA == 1) {
					a = a | 0x40;
				}
				else {
					a = a & ~0x40;
				}
				
				// bit 7 from portB
				if (portB == 1) {
					valueToReturn = a | 0x80;
				}
				else {
					valueToReturn = a & ~0x80;
				}	
				break;	
			}			
			case 126: {
				valueToReturn = vdp.readVCounter();
				break;			
			}			
			case 127: {
				valueToReturn = 0;
				break;			
			}
			case 189: {
				valueToReturn = vdp.readVdpStatus();
				break;			
			}			
			case 190: {
				valueToReturn = vdp.readVdpData();
				break;		
			}
			case 191: {
				valueToReturn = vdp.readVdpStatus();
				break;			
			}
			case 220: {
				valueToReturn = inputs.readPortA();
				break;	
			}
			
			// port B with the port 63 toggles in bits 6 and 7
			case 221: {
				int a = inputs.readPortB();
				
				// bit 6 from portA
				if (portA == 1) {
					a = a | 0x40;
				}
				else {
					a = a & ~0x40;
				}
				
				// bit 7 from portB
				if (portB == 1) {
					valueToReturn = a | 0x80;
				}
				else {
					valueToReturn = a & ~0x80;
				}	
				break;	
			}
		}
		return valueToReturn;
	}

	public void writePort(int port, int value){
		
		switch (port) {
			
			case 63: {
				// set portA
				if ((value & 0x20) == 0x20) {
					portA = 1;
				}
				else {
					portA = 0;
				}
				
				// set portB
				if ((value & 0x80) == 0x80) {
					portB = 1;
				}
				else {
					portB = 0;
				}
				
				// reverse settings on a Japanese console
				if (!exportConsole) {
					portA ^= 1;
					portB ^= 1;
				}
				
				break;
				
			}
			case 190: {
				vdp.writeVdpData(value);
				break;
			}
			// Ports 189 and 191 both write VDP control, matching the status reads on those ports.
			case 189: {
				vdp.writeVdpControl(value);
				break;
			}
			case 191: {
				vdp.writeVdpControl(value);
				break;
			}			
			case 126: {
				soundChip.writeData(value);
				break;
			}			
			// sound chip
			case 127: {
				soundChip.writeData(value);
				break;
			}
		}
	}

	
	
	public void setExportConsole(boolean value) {
		exportConsole = value;
	}
	
}
