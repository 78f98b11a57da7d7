CREATE TABLE IF NOT EXISTS UserMaster (nUserId INTEGER, nBusassociationID INTEGER, ftphosturl TEXT, ftpusername TEXT, ftppassword TEXT, cftpdirectory TEXT, nport INTEGER);
CREATE TABLE IF NOT EXISTS ServiceMaster (nJobid INTEGER, nMacdetailid INTEGER, dDueDate TEXT, cTicketStatus TEXT, dCreateDate TEXT, nPriority INTEGER, cMIN TEXT, cMachineName TEXT, cGIN TEXT, cLatitude TEXT, cLongitude TEXT, nItemid INTEGER, cServiceType TEXT, cItemName TEXT, cDelStatus TEXT, cJobType TEXT, dVrdt TEXT, cLatitudeNew TEXT, cLongitudeNew TEXT);
CREATE TABLE IF NOT EXISTS ServiceTasksMaster (nTaskDBId INTEGER, cTaskName TEXT, dCreateDate TEXT);
CREATE TABLE IF NOT EXISTS ServiceTasksDetails (nTaskDetailsDBId INTEGER, nTaskDBId INTEGER, cTaskDetailsName TEXT, nHaveImage INTEGER, nHaveRemarks INTEGER, cMandatory TEXT, dCreateDate TEXT);
CREATE TABLE IF NOT EXISTS ItemMaster (nItemid INTEGER, cItemname TEXT, nitemcode TEXT, dCreatedate TEXT, cunitofmeasurement TEXT, nMaxlimit TEXT);
CREATE TABLE IF NOT EXISTS TasksDetailsMessage (nMsgId INTEGER, nJobId INTEGER, nTaskDetailsDBid INTEGER, cRemarks TEXT, cImageName TEXT, cImage TEXT, cAppValidate TEXT, IsSync TEXT, IsImgSync TEXT);
CREATE TABLE IF NOT EXISTS ItemUsed (nItemId INTEGER, nQuantity INTEGER, nJobId INTEGER, cAppValidate TEXT, cIsSync TEXT);
