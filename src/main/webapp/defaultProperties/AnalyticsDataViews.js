[
	{"id": "AWARDED_BADGES", "type": "prefetch", "subType": "predefined", "source": "AWARDED_BADGES", "kudos": true, "columns": [
		{"id": "badgeId", "sourceName": "id", "type": "string", "sqlType": "VARCHAR(256)"},
		{"id": "userKey", "sourceName": "USERKEY", "type": "string", "sqlType": "VARCHAR(256)"},
		{"id": "userName", "sourceName": "USERNAME", "type": "string", "sqlType": "VARCHAR(256)"},
		{"id": "awardDate", "sourceName": "AWARDDATE", "type": "date", "sqlType": "TIMESTAMP", "time": true}
	]},
	{"id": "PEOPLE", "type": "runtime", "ds": "jdbc/profiles", "sql": "Select PROF_KEY as userKey, PROF_MAIL as email From EMPINST.EMPLOYEE", "columns": [
		{"id": "userKey", "type": "string", "sqlType": "VARCHAR(256)"},
		{"id": "email", "type": "string", "sqlType": "VARCHAR(256)"}
	]}
]
