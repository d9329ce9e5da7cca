{"optionDefinitions": [
	{"id": "badgeId", "type": "typeAhead", "dataView": "AWARDED_BADGES"}
]}
